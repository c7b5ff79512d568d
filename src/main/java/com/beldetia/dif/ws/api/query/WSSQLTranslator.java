/*
 * Registered in the NetBeans lookup as an SQL translator that marks expressions over a WSEntity as
 * non-SQL and wraps them in a WSQueryDefinition.
 */
package com.beldetia.dif.ws.api.query;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.beldetia.dif.ws.api.entity.WSEntity;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = SQLTranslator.class)
public class WSSQLTranslator implements SQLTranslator {

	@Override
	public ExpressionType accept(DFTermExpression expr) {
		DFEntity entity = DFTermExpressions.getEntity(expr);
		return (entity instanceof WSEntity) ? ExpressionType.NON_SQL : ExpressionType.UNKNOWN;
	}

	@Override
	public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
		// The cast holds only for expressions that accept classifies as NON_SQL; an expression
		// over any other entity throws ClassCastException.
		WSEntity entity = (WSEntity) DFTermExpressions.getEntity(expr);
		return new WSQueryDefinition(expr, entity);
	}
}
