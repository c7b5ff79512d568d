package com.beldetia.dif.query.api;

import com.google.common.collect.ImmutableSet;
import com.im.commons.db.dml.TableColumn;

import java.util.UUID;

import org.springframework.jdbc.core.RowMapper;

/**
 * Base of all query definitions; each instance gets its own random UUID at construction, which
 * never changes afterwards.
 */
public abstract class QueryDefinition {

    private final UUID uuid;

	/**
	 * Column with the select fields
	 */
	private TableColumn selectColumn;

	/**
	 * Select field row mapper.
	 */
	private RowMapper<?> selectFieldRowMapper;

	/**
	 * Starts as the empty set so getNonSqlSearches never returns null unless null is passed to the
	 * setter.
	 */
	private ImmutableSet<? extends NonSqlQueryDefinition> nonSqlSearches = ImmutableSet.of();

	/**
	 * Creates a new instance with a random unique ID.
	 */
	protected QueryDefinition() {
		this.uuid = UUID.randomUUID();
	}

	/**
	 * @return Unique ID of the search object. Always the same for a specific SQLSearch object
	 * but different among different instances.
	 */
	public final UUID getUuid() {
	    return uuid;
	}

	public final TableColumn getSelectColumn() {
		return selectColumn;
	}

	public final void setSelectColumn(TableColumn idColumn) {
		this.selectColumn = idColumn;
	}

	public final RowMapper<?> getRowMapper() {
		return selectFieldRowMapper;
	}

	public final void setRowMapper(RowMapper<?> selectFieldRowMapper) {
		this.selectFieldRowMapper = selectFieldRowMapper;
	}

	/** Other <strong>external</strong> searches to evaluate the original search. Should be executed and merged
	 * into the search. Naturally this search will give the final result even if it was not designed to be executed
	 * as an independent SQLSearch. */
	public ImmutableSet<? extends NonSqlQueryDefinition> getNonSqlSearches() {
		return nonSqlSearches;
	}

	public void setNonSqlSearches(ImmutableSet<? extends NonSqlQueryDefinition> nonSqlSearches) {
		// Copies into a new immutable set so later changes by the caller cannot alter this query;
		// a null argument throws here.
		this.nonSqlSearches = ImmutableSet.copyOf(nonSqlSearches);
	}

	protected final void appendNonSqlSearchesToString(StringBuilder sb) {
		sb.append("Child searches:\n");
		for (NonSqlQueryDefinition s : getNonSqlSearches()) {
			// No separator is appended between children, so each child's toString should end with
			// its own newline.
			sb.append("  ").append(s.toString());
		}
	}
}
