/*
 * Collects ORDER BY columns with their directions and renders them as SQL, optionally forcing
 * where NULLs land. appendStatement hands this object to the statement. createFragment then
 * resolves each column through a SymbolProvider and wraps it according to the configured null
 * position.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBSchemaCapability;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultSortOrder implements SelectAppender.Sort, FragmentSource.Sort {
    
    private final DBSchemaCapability.NullPositionAfterOrdering nullPositionAfterOrdering;

    public DefaultSortOrder(DBSchemaCapability.NullPositionAfterOrdering nullPositionAfterOrdering) {
        this.nullPositionAfterOrdering = nullPositionAfterOrdering;
    }
    
    public DBSchemaCapability.NullPositionAfterOrdering getNullPositionAfterOrdering() {
        return nullPositionAfterOrdering;
    }

    /**
     * Insertion-ordered, so the first added column is the primary sort key; adding a column again
     * only changes its direction, and it keeps the position where it was first added.
     */
    private final LinkedHashMap<TableColumn, Boolean> sortColumns = Maps.newLinkedHashMap();
    
    @Override
    public void addSort(TableColumn column, boolean ascending) {
        sortColumns.put(column, ascending);
    }

    @Override
    public void appendStatement(SQLSelectStatement stmt) {
        stmt.addOrderBy(this);
    }

    @VisibleForTesting
    String createSortFragment(String ref) {
        // A null setting fails at this switch with a NullPointerException; any constant not listed
        // here reaches the default branch.
        switch (nullPositionAfterOrdering) {
        case ORDER_NULL_LAST:
            //sort NULLs last
            return String.format("CASE WHEN %s IS NULL THEN 1 ELSE 0 END, %s", ref, ref);

        case ORDER_NULL_FIRST:
            //sort NULLs first
            return String.format("CASE WHEN %s IS NULL THEN 0 ELSE 1 END, %s", ref, ref);

        case ORDER_NULL_BY_DB_DEFAULT:
            // NULL placement is left to the database
            return ref;

        default:
            throw new UnsupportedOperationException("Unsupported sorting type");
        }
    }
    
    @Override
    public String createFragment(SymbolProvider stmt) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<TableColumn, Boolean> entry : sortColumns.entrySet()) {
            // The separator goes only between entries, so with no sort columns the result is an
            // empty string.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            TableColumn tc = entry.getKey();
            final SchemaQualifiedName sqn = tc.getTable().getName();
            final String ref = stmt.getColumnRef(sqn, tc.getColumn());
            final Boolean isAscending = entry.getValue();
            final String part = createSortFragment(ref) + " " + (isAscending ? "ASC" : "DESC");
            sb.append(part);
        }
        return sb.toString();
    }

    @Override
    public Iterable<TableColumn> getSortByColumns() {
        return ImmutableList.copyOf(sortColumns.keySet());
    }

    @Override
    public String createSelectFragment(SymbolProvider stmt, TableColumn column) {
        final SchemaQualifiedName sqn = column.getTable().getName();
        final String ref = stmt.getColumnRef(sqn, column.getColumn());
        return createSortFragment(ref);
    }
}
