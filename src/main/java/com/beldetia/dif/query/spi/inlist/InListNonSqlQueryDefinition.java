package com.beldetia.dif.query.spi.inlist;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.im.df.api.ddl.DFField;

import java.util.List;

/**
 * Implementation of the non-SQL {@link com.beldetia.dif.query.api.QueryDefinition} where results should be joined with a
 * list of values that correspond to an IN (...) filter.
 */
public final class InListNonSqlQueryDefinition extends NonSqlQueryDefinition {

    /** Filter query, if there is any. */
    private SQLParamQueryDefinition sqlFilter;

    /** The in list values used for filtering. */
    private final List<Object> values;

    /** The entity-based field used for filtering. */
    private final DFField field;

    /**
     * Constructor.
     *
     * <p>Filter query can be specified separately.</p>
     *
     * @param values The IN list values used for filtering.
     * @param field The entity-based field used for filtering.
     */
    public InListNonSqlQueryDefinition(List<Object> values, DFField field) {
        // The list is stored as given, so later changes by the caller are visible through
        // getValues.
        this.values = values;
        this.field = field;
    }

    @Override
    public SQLParamQueryDefinition getFilterQuery() {
        return sqlFilter;
    }

    @Override
    public void setFilterQuery(SQLParamQueryDefinition filterQuery) {
        // The filter query is the only mutable state and may remain null when no filter is set.
        this.sqlFilter = filterQuery;
    }

    /**
     * Getter for the IN list values.
     *
     * @return The IN list values.
     */
    public List<Object> getValues() {
        return values;
    }

    /**
     * Getter for the field used for filtering.
     *
     * @return The field used for filtering.
     */
    public DFField getField() {
        return field;
    }
}
