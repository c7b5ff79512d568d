/*
 * Equi-join between two tables, given as paired column lists. setColumns must run first: it
 * validates and copies the lists, which appendStatement, createFragment and the table getters all
 * read. appendStatement adds both tables to the FROM list and registers this object as a WHERE
 * condition, so the join is written as column equalities rendered later by createFragment.
 * Equality and hash code depend only on the two column lists and the exact class.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;

import java.util.List;

public class DefaultJoin implements SelectAppender.JoinMatch, FragmentSource.Join {    
    
    /**
     * The i-th column of this list is compared with the i-th column of tableBColumns; both lists
     * have the same size and each refers to a single table.
     */
    private List<? extends TableColumn> tableAColumns;
    private List<? extends TableColumn> tableBColumns;    
       
    @Override
    public void setColumns(List<? extends TableColumn> tableAColumns, List<? extends TableColumn> tableBColumns) {
        Preconditions.checkNotNull(tableAColumns, "tableAColumns");
        Preconditions.checkNotNull(tableBColumns, "tableBColumns");
        Preconditions.checkArgument(!tableAColumns.isEmpty(), "Expecting some tableAcolumns");
        Preconditions.checkArgument(!tableBColumns.isEmpty(), "Expecting some tableBcolumns");
        // Columns are paired by position, so a size mismatch is rejected here rather than when the
        // fragment is built.
        Preconditions.checkArgument(tableAColumns.size() == tableBColumns.size(), "Expecting the same number of columns, but got: tableAcolumns = %s, tableBcolumns = %s", tableAColumns, tableBColumns);
        TableDefinition tableA = tableAColumns.get(0).getTable();
        // Every column on a side must belong to the first column's table, since only that table is
        // added to the FROM list.
        for (TableColumn c : tableAColumns) {
            Preconditions.checkArgument(tableA.equals(c.getTable()), "Expecting the same table, but got: tableA = %s, c.getTable() = %s", tableA, c.getTable());
        }
        TableDefinition tableB = tableBColumns.get(0).getTable();
        for (TableColumn c : tableBColumns) {
            Preconditions.checkArgument(tableB.equals(c.getTable()), "Expecting the same table, but got: tableB = %s, c.getTable() = %s", tableB, c.getTable());
        }
        // Copies the lists, so later changes to the caller's lists do not alter this join.
        this.tableAColumns = Lists.newArrayList(tableAColumns);
        this.tableBColumns = Lists.newArrayList(tableBColumns);
    }    
    
    @Override
    public void appendStatement(SQLSelectStatement stmt) {
        // Fails with NullPointerException if setColumns was never called.
        checkState();        
        stmt.addFromTable(tableAColumns.get(0).getTable());
        stmt.addFromTable(tableBColumns.get(0).getTable());
        stmt.addWhereCondition(this);
    }
    
    @Override
    public String createFragment(SymbolProvider stmt) {                  
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tableAColumns.size(); i++) {            
            final String refA = stmt.getColumnRef(tableAColumns.get(i).getTable().getName(), tableAColumns.get(i).getColumn());
            final String refB = stmt.getColumnRef(tableBColumns.get(i).getTable().getName(), tableBColumns.get(i).getColumn());
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            // E.g. columns x, y against p, q give "(x = p AND y = q)", with each reference
            // formatted by the symbol provider.
            sb.append(String.format("%s = %s", refA, refB));
        }
        return '(' + sb.toString() + ')';
    }
    
    @Override
    public TableDefinition getLeftTable() {
        return tableAColumns.get(0).getTable();
    }

    @Override
    public TableDefinition getRightTable() {
        return tableBColumns.get(0).getTable();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so instances of different classes never compare equal even when
        // their columns are identical.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DefaultJoin other = (DefaultJoin) obj;        
        if (this.tableAColumns != other.tableAColumns && (this.tableAColumns == null || !this.tableAColumns.equals(other.tableAColumns))) {
            return false;
        }
        if (this.tableBColumns != other.tableBColumns && (this.tableBColumns == null || !this.tableBColumns.equals(other.tableBColumns))) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;        
        // Combines the same two lists that equals uses, keeping hashCode consistent with equals.
        hash = 97 * hash + (this.tableAColumns != null ? this.tableAColumns.hashCode() : 0);
        hash = 97 * hash + (this.tableBColumns != null ? this.tableBColumns.hashCode() : 0);
        return hash;
    }  
    
    @Override
    public String toString() {                       
        return String.format("Join[from = %s, to = %s]", 
                tableAColumns,
                tableBColumns);
    }
    
    /**
     * Protected so subclasses can run the same checks; the size test repeats the rule that
     * setColumns enforces.
     */
    protected void checkState() {        
        Preconditions.checkNotNull(tableAColumns, "tableAColumns");
        Preconditions.checkNotNull(tableBColumns, "tableBColumns");
        Preconditions.checkState(tableAColumns.size() == tableBColumns.size());
    }
    

}
