/*
 * Non-SQL query over a WSEntity that carries the term expression it was built from; an optional
 * SQL filter query can be attached after construction.
 */
package com.beldetia.dif.ws.api.query;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.beldetia.dif.ws.api.entity.WSEntity;
import com.im.df.api.dml.DFTermExpression;

public class WSQueryDefinition extends NonSqlQueryDefinition {

	private final DFTermExpression expr;
	private final WSEntity entity;
	/**
	 * Null until setFilterQuery is called, because the constructor does not set it.
	 */
	private SQLParamQueryDefinition sqlFilter;

	public WSQueryDefinition(DFTermExpression expr, WSEntity entity) {
		this.expr = expr;
		this.entity = entity;
	}
	
	public DFTermExpression getExpr() {
		return expr;
	}

	public WSEntity getEntity() {
		return entity;
	}

	public SQLParamQueryDefinition getFilterQuery() {
		return sqlFilter;
	}
	
	public void setFilterQuery(SQLParamQueryDefinition sqlFilter) {
		this.sqlFilter = sqlFilter;
	}

}
