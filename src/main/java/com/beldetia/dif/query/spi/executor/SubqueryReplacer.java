package com.beldetia.dif.query.spi.executor;

import com.beldetia.dif.query.api.QueryDefinition;

import java.util.Collection;

/**
 * Interface that defines a replacer that substitutes Beldetia-style query references (<code>{query:<i>queryID</i>}</code>)
 * with real SQL table names.
 */
public interface SubqueryReplacer {

    /**
     * Replaces the references of the provided query definitions in the given query string.
     *
     * @param query The SQL query where the references should be replaced.
     * @param queryDefs The list of the query definitions to reference.
     * @return The SQL query with references replaced with real table names.
     */
    public String replaceSQLQuery(String query, Collection<? extends QueryDefinition> queryDefs);
}
