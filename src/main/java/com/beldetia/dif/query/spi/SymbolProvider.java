package com.beldetia.dif.query.spi;

import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * The interface of an instance passed to {@link FragmentSource#createFragment(SymbolProvider)} which provides
 * safe names of database symbols for referencing.
 */
public interface SymbolProvider {

    /**
     * Returns the term encoder.
     * @return
     */
    public TermEncoder getEncoder();

	/**
	 * Return an alias which is valid in the FROM and WHERE clause. If the table was not added before
	 * a new alias representing the table in the current select statement is returned.
	 *
	 * @param table the table to refer to and to add it at the first reference
     * @return the alias of the given table
	 */
    public String getTableAlias(SchemaQualifiedName table);

    /**
     * Unlike getTableAlias, no contract is stated for tables that have not been added yet.
     */
    public String getTableRef(SchemaQualifiedName table);

	/**
	 * Return a non-ambiguous column reference for the use in the final SQL query.
	 *
     * @param table table name relevant to the column
     * @param columnName the name of the column
	 * @return a ready to use column reference in the final query
	 */
	public String getColumnRef(SchemaQualifiedName table, String columnName);
}
