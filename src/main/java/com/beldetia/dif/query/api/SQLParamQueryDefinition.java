/*
 * Holds a generated SQL string with its named prepared-statement parameters, alongside the
 * inherited select column and child non-SQL searches. toString renders them all.
 */
package com.beldetia.dif.query.api;

import java.util.Collections;
import java.util.Map;

/**
 * An SQL query with prepared statement parameters
 */
public final class SQLParamQueryDefinition extends QueryDefinition {

    /**
     * Null until set; getParameters then returns an empty map, so getParameter(name) yields null
     * rather than throwing.
     */
    private Map<? extends String, ? extends QueryParameter> parameters = null;

    private String sqlQuery;

    public void setParameters(Map<? extends String, ? extends QueryParameter> parameters) {
		this.parameters = parameters;
	}

	public QueryParameter getParameter(String name) {
		return getParameters().get(name);
	}

	public Map<? extends String, ? extends QueryParameter> getParameters() {
		return parameters == null ? Collections.<String,QueryParameter>emptyMap() : parameters;
	}

	@Override
	public String toString() {
		String s = String.format("SQLQuery[uuid=%s, idColumn=%s, sql=%s]\n",
		        getUuid().toString(), getSelectColumn(), getSqlQuery());

		StringBuilder sb = new StringBuilder(s);
		appendNonSqlSearchesToString(sb);
		// Child searches come before the parameter map in the output.
		return sb.append("\nParameters: ").append(getParameters()).
			append("\n[end of SQLQuery]").toString();
	}

    /**
     * The generated SQL query
     */
    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }
}
