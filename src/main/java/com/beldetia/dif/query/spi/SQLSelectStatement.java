package com.beldetia.dif.query.spi;

import com.beldetia.dif.query.api.QueryParameter;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A selection statement which is passed first empty to the {@code CriteriaBuilder} so the clauses added
 * to the statement get composed to a real SQL statement.
 */
public interface SQLSelectStatement extends SymbolProvider {

	/**
	 * Add a table which is to be selected in the FROM clause.
	 *
	 * @param table the table to add
	 */
	public void addFromTable(TableDefinition table);

    /**
     * Set alias to the given table. Use this method only with tables exclusively defined by the current program.
     * @param name the real name of the table
     * @param normalAlias the normalized alias to use
     */
    public void setTableAlias(SchemaQualifiedName name, String normalAlias);

    /**
	 * Returns all tables which are included in the query.
	 * @return collection of added tables.
	 */
	public Collection<? extends TableDefinition> getFromTables();

    /**
     * Adds a column to the SELECT clause with the {@code SELECT DISTINCT} main clause.
     * @param column to add to the select clause
     */
	public void addSelectColumn(TableColumn column);

    /**
     * The columns added through addSelectColumn, in the order they were added.
     */
    public List<? extends TableColumn> getColumnList();

    /**
	 * Add a condition appender object. Clauses added to the statement though this
	 * method are included as part of the WHERE clause.
	 *
	 * @param criteriaClause the clause wrapper
	 */
	public void addWhereCondition(FragmentSource criteriaClause);

	/**
	 * Adds a join clause to the composite clause. The join fragment will only appear in the
	 * FROM clause of the final query.
	 *
	 * @param join the join clause to add
	 */
	public void addJoin(FragmentSource.Join join);

	/**
	 * Adds a sort clause; it appears in the ORDER BY clause of the final query.
	 *
	 * @param sort the sort clause to add
	 */
	public void addOrderBy(FragmentSource.Sort sort);


	/**
	 * Pops the last condition invalidating the composite object and returns
	 * a composite which builds the clause from the conditions added
	 * since the composite was started.
	 *
	 * @param lastOperator the operator to use to compose the clause
	 * @return a clause composite wrapper
	 */
	public FragmentSource.Composite endComposite(FragmentSource.Composite lastOperator);

	/**
	 * Returns true if there is an open composite.
	 */
	public boolean hasComposite();

	/**
	 * Return true if the WHERE clause is empty at this point.
	 */
	public boolean isConditionEmpty();

    /**
     * True if not a single clause is added for the order by.
     */
    public boolean isOrderByEmpty();

    // jdbc related
	public QueryParameter createParameter(String paramName) throws IllegalArgumentException;

	/**
	 * Keyed by parameter name; AbstractFieldMatch looks up existing parameters here so matches can
	 * share them.
	 */
	public Map<? extends String, ? extends QueryParameter> getParameters();

    /**
     * Returns composite object to which recent clauses are connected by logical AND.
     */
    public FragmentSource.Composite getLastWhereClause();

    /**
	 * Tells if query is possibly not distinct on root level - i.e. if rows are not completely distinct, so search has to be executed
	 * with {@link java.sql.ResultSet#TYPE_SCROLL_INSENSITIVE}. {@code DISTINCT} SQL operator is not automatically added for all queries.
	 * <p>
	 * Search should be modified to be executed in {@link java.sql.ResultSet#TYPE_SCROLL_INSENSITIVE} scroll mode for SQLSearch compositions which use
	 * one-to-many mapping for a previous {@link SelectAppender.FieldMatch} clause. The search should be modified and marked as suitable for big data results.
	 * @return true if the result rows may be duplicated
	 */
	public boolean isPossiblyDuplicated();

	/**
	 * Shall be called with true by complex FieldMatches when its results contain duplicated rows
	 *
	 * @param mayBeDuplicated
	 */
	public void setAssumeResultRowsAreDistinct(boolean mayBeDuplicated);

	/**
	 * Caller method sets this property to true if for example non-distinct rows are needed (eg. for
	 * counting rows in the resultset, which is cheaper to do in the database directly).
	 */
	public void forbidDistinct(boolean forbidDistinct);

	/**
	 * Returns finished SQL statement.
	 * @return SQL statement
	 */
	public String build();
}
