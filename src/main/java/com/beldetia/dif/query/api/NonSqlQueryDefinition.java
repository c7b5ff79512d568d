package com.beldetia.dif.query.api;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.support.SortDirective;

/**
 * A query evaluated outside the database, whose results are merged into an SQL query through
 * getNonSqlSearches.
 */
public abstract class NonSqlQueryDefinition extends QueryDefinition {

    /**
     * Sub-search for the where clause of the current query
     * @return
     */
    public abstract SQLParamQueryDefinition getFilterQuery();

    /**
     * Sets a subselect as filter for the query. The subselect must return id column which subquery returned.
     * @param filterQuery
     */
    public abstract void setFilterQuery(SQLParamQueryDefinition filterQuery);

    /**
     * Null until set; only relevant for searches spanning several data tables.
     */
    private DFDataTree.Vertex masterVertex;

    public DFDataTree.Vertex getMasterVertex() {
        return masterVertex;
    }

    /**
     * For search using multiple data tables this property defines the master DFVertex.
     * This search is executed with the driver vertex. The results of this search should be used to create final result
     * (eg. join common parts of result by matching operand values).
     */
    public void setMasterVertex(DFDataTree.Vertex masterVertex) {
        this.masterVertex = masterVertex;
    }

    /**
     * Null until set; callers must handle an unsorted query.
     */
    private SortDirective sort;

    public SortDirective getSort() {
        return sort;
    }

    /** Sets sort order. */
    public void setSort(SortDirective sort) {
        this.sort = sort;
    }
}
