package com.beldetia.dif.query.api;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;

/**
 * Builds a real query definition object from the DataField expression.
 * Returned value shall be a definite search definition which can be executed directly.
 */
public interface QueryDefinitionBuilder {

    /**
     * Returns true if the IDs returned by current search may have duplicates.
     */
    public boolean isIdsPossiblyDuplicated();

    /**
     * Returns preferred fetch size for the current query,
     * or 0 if not known. Suggestion is to create at
     * least appropriate number of result buckets.
     * @return
     */
    public int getPreferredFetchSize();

    /**
     * The setters are expected to be called before build(); the contract gives no defaults.
     */
    public void setDataTree(DFDataTree tree);

    public void setSort(SortDirective sort);

    public void setResultField(DFField field);

    public void setEnvironment(DFEnvironmentRO env);

    public void setExpression(DFTermExpression term);

    public QueryDefinition build();
}
