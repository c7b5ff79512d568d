/*
 * Collects the parts of a SQL SELECT and renders them as one string in build(): selected columns,
 * FROM tables with optional aliases, joins hung off their left table, a nested WHERE condition
 * tree and ORDER BY sorts. A table must first be made referencable through addFromTable or
 * addJoin; alias, column-reference and select-column calls reject any other table. WHERE
 * conditions go onto a stack of composites whose bottom is an AND operator made by the
 * constructor. Each new condition is attached to the composite on top, and a composite becomes the
 * new top until endComposite pops it. The nested Provider hands out a fresh builder for each
 * DBDatabaseInfo.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.api.QueryParameter;
import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.FragmentSource.Composite;
import com.beldetia.dif.query.spi.FragmentSource.Join;
import com.beldetia.dif.query.spi.FragmentSource.Sort;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SQLSelectStatementProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import org.openide.util.lookup.ServiceProvider;

final class SQLSelectImpl implements SQLSelectStatement {

    private static final Logger LOG = Logger.getLogger(SQLSelectImpl.class.getName());
    /**
     * Selected columns in the order they were added; addSelectColumn ignores an equal column that
     * is already present.
     */
    private final List<TableColumn> columnList = Lists.newLinkedList();
    private final Map<SchemaQualifiedName, String> tableAliases = Maps.newTreeMap();
    /**
     * FROM tables by name. build() walks this sorted map, so the FROM list follows key order, not
     * the order of addFromTable calls.
     */
    private final Map<SchemaQualifiedName, TableDefinition> tables = Maps.newTreeMap();
    /**
     * Names of FROM tables plus the right tables of accepted joins; every alias and column lookup
     * is checked against this set.
     */
    private final Set<SchemaQualifiedName> referencableTables = Sets.newHashSet();
    /**
     * Joins keyed by left table, kept in insertion order. build() works on a copy and removes each
     * join as it is emitted.
     */
    private final Multimap<TableDefinition, Join> joins = LinkedHashMultimap.create();
    private final TermEncoder encoder;
    /**
     * The bottom element is the root AND composite; build() renders only that element, and nested
     * composites are reached through it.
     */
    private final Stack<Composite> whereClause = new Stack<Composite>();
    private final List<Sort> orderByParts = new LinkedList<Sort>();
    /**
     * Only build() writes this field, so it reads false until the first build.
     */
    private boolean conditionEmpty;
    private boolean assumeResultRowsAreDistinct;
    private boolean forbidDistinct;
    /**
     * One counter shared by all base names: "a" twice gives "a" then "a_1", and "b" twice after
     * that gives "b" then "b_2".
     */
    private int parameterSerial = 1;
    private final Map<String, QueryParameter> params = new HashMap<String, QueryParameter>();
    private final DBDatabaseInfo dbInfo;

    @VisibleForTesting
    SQLSelectImpl(final DBDatabaseInfo dbInfo) {
        // Pushing the root first means hasComposite() is true from the start, so top-level
        // conditions are ANDed into it.
        whereClause.add(FragmentImpl.Operator.createAndOperator());
        this.dbInfo = dbInfo;
        this.encoder = new TermEncoder(dbInfo);
    }

    @Override
    public TermEncoder getEncoder() {
        return encoder;
    }

    /**
     * Returns null for a registered table that has no alias.
     */
    public String getTableAlias(final SchemaQualifiedName table) {
        checkNotNull(table, "table");
        checkArgument(referencableTables.contains(table), "Unknown table: %s", table);
        return tableAliases.get(table);
    }

    /**
     * An aliased table is referenced by its alias as a schema-less name; otherwise by its full
     * name.
     */
    public String getTableRef(final SchemaQualifiedName table) {
        checkNotNull(table, "table");
        final String alias = getTableAlias(table);
        if (alias == null) {
            return encoder.encodeTableRef(table);
        }
        return encoder.encodeTableRef(new SchemaQualifiedName(null, alias));
    }

    @Override
    public String getColumnRef(final SchemaQualifiedName table, final String column) {
        checkNotNull(table, "table");
        checkNotNull(column, "column");
        final String talias = getTableAlias(table);
        if (talias == null) {
            return encoder.encodeTableColumnRef(table, column);
        }
        return encoder.encodeTableColumnRef(new SchemaQualifiedName(null, talias), column);
    }

    @Override
    public void addFromTable(final TableDefinition table) {
        checkNotNull(table, "table");
        // Re-adding an equal definition is allowed. A name that became referencable only through a
        // join fails, because tables.get returns null for it.
        checkArgument(!referencableTables.contains(table.getName()) || table.equals(tables.get(table.getName())),
                "Redefining table, original = %s (if null, it could be in joins), new = %s", tables.get(table.getName()), table);
        tables.put(table.getName(), table);
        referencableTables.add(table.getName());
    }

    public void setTableAlias(final SchemaQualifiedName table, final String alias) {
        checkNotNull(table, "table");
        checkNotNull(alias, "alias");
        checkArgument(referencableTables.contains(table), "Unknown table: %s", table);
        tableAliases.put(table, alias);
    }

    public Collection<? extends TableDefinition> getFromTables() {
        return tables.values();
    }

    @Override
    public void addSelectColumn(final TableColumn column) {
        checkNotNull(column, "column");
        checkArgument(referencableTables.contains(column.getTable().getName()), "Unknown column table: %s", column);
        // When an equal column exists, the call returns early and the first position is kept.
        final int index = columnList.indexOf(column);
        if (index != -1) {
            return;
        }
        columnList.add(column);
    }

    public List<? extends TableColumn> getColumnList() {
        return columnList;
    }

    @Override
    public void addJoin(final Join src) {
        checkNotNull(src, "src");
        final TableDefinition leftTable = src.getLeftTable();
        final TableDefinition rightTable = src.getRightTable();
        // The first join that reaches a table wins; a later join targeting a table already
        // referencable (as a FROM table or an earlier right table) is dropped without error.
        if (referencableTables.contains(rightTable.getName())) {
            return;
        }
        joins.put(leftTable, src);
        referencableTables.add(rightTable.getName());
    }

    @Override
    public void addWhereCondition(final FragmentSource src) {
        // If every composite has been popped, including the root, the condition is not attached
        // anywhere; a composite is still pushed.
        if (hasComposite()) {
            whereClause.lastElement().addComponent(src);
        }
        if (src instanceof Composite) {
            whereClause.push((Composite) src);
        }
    }

    @Override
    public void addOrderBy(final Sort src) {
        orderByParts.add(src);
    }

    @Override
    public Composite endComposite(final Composite composite) {
        // Pops the top composite; passing null skips the identity check. Popping from an empty
        // stack throws EmptyStackException.
        final Composite check = whereClause.pop();
        if (composite != null && check != composite) {
            throw new IllegalArgumentException();
        }
        return check;
    }

    @Override
    public boolean hasComposite() {
        return !whereClause.isEmpty();
    }

    @Override
    public boolean isConditionEmpty() {
        return conditionEmpty;
    }

    @Override
    public boolean isOrderByEmpty() {
        return orderByParts.isEmpty();
    }

    @Override
    public void setAssumeResultRowsAreDistinct(final boolean assumeResultRowsAreDistinct) {
        this.assumeResultRowsAreDistinct = assumeResultRowsAreDistinct;
    }

    public void forbidDistinct(final boolean forbidDistinct) {
        this.forbidDistinct = forbidDistinct;
    }

    public QueryParameter createParameter(final String baseName) {
        // A null or empty base falls back to "param". Suffixes are added only while the name is
        // taken, so the first request for a base gets it bare.
        String base = Strings.isNullOrEmpty(baseName) ? "param" : baseName;
        String name = base;
        while (params.containsKey(name)) {
            name = base + "_" + (parameterSerial++);
        }
        final QueryParameter p = new QueryParameter(name);
        params.put(name, p);
        return p;
    }

    @Override
    public Map<? extends String, ? extends QueryParameter> getParameters() {
        // Read-only view backed by the live map, so parameters created later are visible through
        // it.
        return Collections.unmodifiableMap(params);
    }

    private Collection<TableColumn> getSelectAndOrderByColumns() {
        // Sort columns follow the select columns, duplicates included; the list only feeds the
        // one-table check.
        ImmutableList.Builder<TableColumn> columns = ImmutableList.<TableColumn>builder().addAll(columnList);
        for (Sort sort : orderByParts) {
            columns.addAll(sort.getSortByColumns());
        }
        return columns.build();
    }

    private boolean isOrderByColsMustBeInSelectCols() {
        // Applies only when DISTINCT will be emitted and the database lists this combination as
        // unsupported.
        return isAddingDistinct() && dbInfo.getUnsupportedDatabaseOperations().
            contains(DBDatabaseInfo.DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS);
    }

    private boolean isAddingDistinct() {
        // DISTINCT is emitted only when it is not forbidden, the caller did not assume distinct
        // rows over a single referencable table, and all select and sort columns come from one
        // table.
        boolean distinctRowsInOneTable = assumeResultRowsAreDistinct && referencableTables.size() == 1;
        return !forbidDistinct && !distinctRowsInOneTable && !isPossiblyDuplicated();
    }

    private static boolean allFromOneTable(final Collection<TableColumn> columns) {
        // No columns counts as one table, so a query with no columns and no sorts is not reported
        // as possibly duplicated.
        if (columns.isEmpty()) {
            return true;
        }
        final TableDefinition maybeCommonTable = columns.iterator().next().getTable();
        return Iterables.all(columns, new Predicate<TableColumn>() {

            @Override
            public boolean apply(TableColumn t) {
                return t.getTable().equals(maybeCommonTable);
            }
        });
    }

    @Override
    public boolean isPossiblyDuplicated() {
        return !allFromOneTable(getSelectAndOrderByColumns());
    }

    @Override
    public String build() {
        StringBuilder selectBuf = new StringBuilder();
        StringBuilder fromBuf = new StringBuilder();
        StringBuilder whereBuf = new StringBuilder();
        StringBuilder orderByBuf = new StringBuilder();
        String sql = null;
        try {
            build(selectBuf, fromBuf, whereBuf, orderByBuf);
            // trim() drops the trailing spaces left by an empty WHERE or ORDER BY part, e.g.
            // "SELECT a FROM t  " becomes "SELECT a FROM t".
            sql = String.format("SELECT %s%s FROM %s %s %s", isAddingDistinct() ? "DISTINCT " : "", selectBuf, fromBuf, whereBuf, orderByBuf).trim();
            return sql;
        } finally {
            // sql is still null only when building or formatting threw; the partial buffers are
            // logged and the exception still propagates.
            if (sql == null) {
                LOG.log(Level.INFO, "columnList = {0}\ntables = {1}\nwhereClause = {2}\norderByParts = {3}\nselectBuf = ''{4}''\nfromBuf = ''{5}''\nwhereBuf=''{6}''\norderByBuf=''{7}''\n", new Object[]{
                    columnList, tables, whereClause, orderByParts, selectBuf, fromBuf, whereBuf, orderByBuf});
            }
        }
    }

    private void build(StringBuilder selectBuf, StringBuilder fromBuf, StringBuilder whereBuf, StringBuilder orderByBuf) {
        // SELECT CLAUSE
        boolean orderByColsMustBeInSelectCols = isOrderByColsMustBeInSelectCols();
        List<TableColumn> selectColumns = Lists.newArrayList(columnList);
        if (orderByColsMustBeInSelectCols) {
            List<TableColumn> orderByColumns = Lists.newArrayList();
            for (Sort sort : orderByParts) {
                orderByColumns.addAll(Lists.newArrayList(sort.getSortByColumns()));
            }
            // When sort columns must be selected, they are removed here and emitted once below
            // through each sort's own select fragment.
            selectColumns.removeAll(orderByColumns);
        }
        for (TableColumn column : selectColumns) {
            appendColumn(selectBuf, column);
        }
        if (orderByColsMustBeInSelectCols) {
            for (Sort sort : orderByParts) {
                for (TableColumn column : sort.getSortByColumns()) {
                    selectColumns.add(column);
                    if (selectBuf.length() > 0) {
                        selectBuf.append(", ");
                    }
                    selectBuf.append(sort.createSelectFragment(this, column));
                }
            }
        }
        // selectColumns now also holds the sort columns added above, so "*" appears only when
        // nothing at all is selected.
        if (selectColumns.isEmpty()) {
            selectBuf.append("*");
        }
        // FROM CLAUSE
        LinkedHashMultimap<TableDefinition, Join> joinsClone = LinkedHashMultimap.create(joins);
        for (Map.Entry<SchemaQualifiedName, TableDefinition> tableEntry : tables.entrySet()) {
            if (fromBuf.length() > 0) {
                fromBuf.append(", ");
            }
            final TableDefinition table = tableEntry.getValue();
            appendTable(table, joinsClone, fromBuf);
        }
        // WHERE CLAUSE
        whereBuf.append(whereClause.firstElement().createFragment(this));
        conditionEmpty = whereBuf.length() == 0;
        if (!conditionEmpty) {
            whereBuf.insert(0, "WHERE ");
        }
        // ORDER BY CLAUSE
        for (Sort orderByPart : orderByParts) {
            if (orderByBuf.length() > 0) {
                orderByBuf.append(", ");
            }
            orderByBuf.append(orderByPart.createFragment(this));
        }
        if (orderByBuf.length() > 2) {
            orderByBuf.insert(0, "ORDER BY ");
        }
        // Joins whose left table is neither a FROM table nor reached through another join are left
        // over and fail here; the finally block in build() then logs the rendered buffers.
        checkState(joinsClone.isEmpty(), "joins should be consumed, was %s", joinsClone);
    }

    private void appendColumn(StringBuilder selectBuf, TableColumn column) {
        if (selectBuf.length() > 0) {
            selectBuf.append(", ");
        }
        SchemaQualifiedName tableName = column.getTable().getName();
        // A non-empty alias replaces the full table name in the column reference.
        String tableAlias = tableAliases.get(tableName);
        if (!Strings.isNullOrEmpty(tableAlias)) {
            tableName = new SchemaQualifiedName(null, tableAlias);
        }
        String tableColumnRef = getEncoder().encodeTableColumnRef(tableName, column.getColumn());
        // A CLOB is split into two select expressions unless the encoder reports LOBs as
        // prefetched.
        if (column.getJdbcType() == Types.CLOB && !getEncoder().isLobPrefetched()) {
            appendClobOptimization(selectBuf, tableColumnRef, column);
        } else {
            selectBuf.append(tableColumnRef);
        }
    }

    private void appendClobOptimization(StringBuilder selectBuf, String tableColumnRef, TableColumn column) {
        // The first expression yields the CLOB under the column's own name when it has 4000 or
        // more characters. The second yields a VARCHAR2 copy of shorter values under that name
        // plus a suffix.
        selectBuf.append("CASE WHEN LENGTH(").append(tableColumnRef).append(") >= 4000 THEN ")
                .append(tableColumnRef).append(" ELSE NULL END AS ")
                .append(column.getColumn());
        selectBuf.append(", CASE WHEN LENGTH(").append(tableColumnRef).append(") < 4000 THEN CAST(SUBSTR(")
                .append(tableColumnRef).append(", 1, 4000) AS VARCHAR2(4000)) ELSE NULL END AS ")
                .append(column.getColumn()).append("_").append(Integer.toHexString(selectBuf.hashCode()));
    }

    private void appendTable(final TableDefinition table, LinkedHashMultimap<TableDefinition, Join> joinsClone, StringBuilder fromBuf) {
        final String tableAlias = tableAliases.get(table.getName());
        // A plain table is written as its encoded name plus optional alias; an inline view is
        // written in parentheses, followed by its alias or, failing that, its encoded name.
        if (Strings.isNullOrEmpty(table.getSubquery())) {
            fromBuf.append(encoder.encodeTableRef(table.getName()));
            if (!Strings.isNullOrEmpty(tableAlias)) {
                fromBuf.append(' ');
                fromBuf.append(encoder.encodeIdentifier(tableAlias));
            }
        } else {
            // Inline view
            fromBuf.append('(');
            fromBuf.append(table.getSubquery());
            fromBuf.append(") ");
            if (Strings.isNullOrEmpty(tableAlias)) {
                // Only checked when assertions are enabled.
                assert table.getName().getSchema() == null : "Inline view SQN must not have the schema part: '" + table.getName() + "'";
                fromBuf.append(encoder.encodeTableRef(table.getName()));
            } else {
                fromBuf.append(encoder.encodeIdentifier(tableAlias));
            }
        }
        appendJoins(table, joinsClone, fromBuf);
    }

    private void appendJoins(TableDefinition table, LinkedHashMultimap<TableDefinition, Join> joinsClone, StringBuilder fromBuf) {
        // Emits joins depth-first, each one followed by the joins that hang off its right table,
        // so a chain A to B to C comes out in that order.
        if (!joinsClone.containsKey(table)) {
            return;
        }
        Iterator<Join> it = joinsClone.get(table).iterator();
        while (it.hasNext()) {
            Join join = it.next();
            fromBuf.append(" ").append(join.createFragment(this));
            // Removing each join from the copy marks it as consumed; build() checks afterwards
            // that the copy is empty.
            it.remove();
            appendJoins(join.getRightTable(), joinsClone, fromBuf);
        }
    }

    @Override
    public Composite getLastWhereClause() {
        // The top of the stack, which is the root when no composite is open; an empty stack throws
        // NoSuchElementException.
        return whereClause.lastElement();
    }

    @ServiceProvider(service = SQLSelectStatementProvider.class)
    public static final class Provider implements SQLSelectStatementProvider {

        /**
         * Each call returns a new builder with its own state.
         */
        public SQLSelectStatement create(DBDatabaseInfo dbInfo) {
            return new SQLSelectImpl(dbInfo);
        }
    }
}
