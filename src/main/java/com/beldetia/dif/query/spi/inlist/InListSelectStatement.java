package com.beldetia.dif.query.spi.inlist;

import com.beldetia.dif.query.api.QueryParameter;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFField;
import com.im.df.impl.db.dao.DBTableUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstract SQL select statement that wraps another one and joins the IN list temporary table when the main table is added.
 */
public abstract class InListSelectStatement implements SQLSelectStatement {

    /** The wrapped SQL statement. */
    protected final SQLSelectStatement original;
    /** Entity-based field used for filtering. */
    protected final DFField field;
    /** The entity that is the main table of the query. */
    protected final TableDefinition fromTable;
    /** The factory that is used to create join statements. */
    protected final AppenderFactory appenderFactory;

    /**
     * Creates a select statement that contains a join causing specific expressions to be only considered if their field matched an entry in the IN list.
     * 
     * @param original The wrapped SQL select statement.
     * @param appenderFactory The factory that is used to create join statements.
     * @param field Entity-based field used for filtering.
     */
    public InListSelectStatement(SQLSelectStatement original, AppenderFactory appenderFactory, DFField field) {
        this.original = original;
        this.field = field;
        // This throws if the entity has no table, because get() is called on the lookup result.
        this.fromTable = DBTableUtils.tableForEntity(field.getEntity()).get();
        this.appenderFactory = appenderFactory;
    }

    @Override
    public void addFromTable(TableDefinition table) {
        // Only the entity's own main table triggers the join; every other table is passed on to
        // the wrapped statement unchanged.
        if (fromTable.equals(table)) {
            // This call throws if the field type is unsupported, so a statement built on such a
            // field fails when the main table is added.
            FieldType fieldType = FieldType.getType(field, true);
            String tempTableName = FieldType.getTableName(fieldType);
            int columnJdbcType = getColumnJdbcType(fieldType);
            // The schema is null, so the temporary table is referenced by its bare name, as
            // FieldType builds it.
            TableDefinition inListTable = new TableDefinition(new SchemaQualifiedName(null, tempTableName));
            // The column name ID has to match the column that createTempTable creates in the
            // subclasses.
            TableColumn inListTableId = new TableColumn(inListTable, "ID", columnJdbcType);
            // The temporary table is added to the wrapped statement, so the wrapped statement
            // never receives the main table itself in this branch.
            original.addFromTable(inListTable);
            SelectAppender.JoinMatch innerJoin = appenderFactory.createInnerJoin();
            TableColumn fieldCol = DBTableUtils.tableColumnForField(field).get();
            innerJoin.setColumns(Collections.singletonList(inListTableId), Collections.singletonList(fieldCol));
            // The join is appended to this wrapper rather than to the original, so the join goes
            // through the addJoin delegate and still reaches the original.
            innerJoin.appendStatement(this);
        } else {
            original.addFromTable(table);
        }
    }

    /**
     * Returns the JDBC type to use for the ID column of the IN list table.
     *
     * @param fieldType The type of the field the IN list is based on.
     * @return The JDBC type of the ID column.
     */
    public abstract int getColumnJdbcType(FieldType fieldType);

    @Override
    public void setTableAlias(SchemaQualifiedName table, String alias) {
        original.setTableAlias(table, alias);
    }

    @Override
    public Collection<? extends TableDefinition> getFromTables() {
        return original.getFromTables();
    }

    @Override
    public void addSelectColumn(TableColumn column) {
        original.addSelectColumn(column);
    }

    @Override
    public List<? extends TableColumn> getColumnList() {
        return original.getColumnList();
    }

    @Override
    public void addWhereCondition(FragmentSource src) {
        original.addWhereCondition(src);
    }

    @Override
    public void addJoin(FragmentSource.Join src) {
        original.addJoin(src);
    }

    @Override
    public FragmentSource.Composite endComposite(FragmentSource.Composite composite) {
        return original.endComposite(composite);
    }

    @Override
    public boolean hasComposite() {
        return original.hasComposite();
    }

    @Override
    public void addOrderBy(FragmentSource.Sort src) {
        original.addOrderBy(src);
    }

    @Override
    public String build() {
        return original.build();
    }

    @Override
    public boolean isConditionEmpty() {
        return original.isConditionEmpty();
    }

    @Override
    public boolean isOrderByEmpty() {
        return original.isOrderByEmpty();
    }

    @Override
    public QueryParameter createParameter(String name) throws IllegalArgumentException {
        return original.createParameter(name);
    }

    @Override
    public Map<? extends String, ? extends QueryParameter> getParameters() {
        return original.getParameters();
    }

    @Override
    public void setAssumeResultRowsAreDistinct(boolean assumeDistinct) {
        original.setAssumeResultRowsAreDistinct(assumeDistinct);
    }

    @Override
    public void forbidDistinct(boolean forbid) {
        original.forbidDistinct(forbid);
    }

    @Override
    public boolean isPossiblyDuplicated() {
        return original.isPossiblyDuplicated();
    }

    @Override
    public FragmentSource.Composite getLastWhereClause() {
        return original.getLastWhereClause();
    }

    @Override
    public TermEncoder getEncoder() {
        return original.getEncoder();
    }

    @Override
    public String getTableAlias(SchemaQualifiedName table) {
        return original.getTableAlias(table);
    }

    @Override
    public String getTableRef(SchemaQualifiedName table) {
        return original.getTableRef(table);
    }

    @Override
    public String getColumnRef(SchemaQualifiedName table, String column) {
        return original.getColumnRef(table, column);
    }
}
