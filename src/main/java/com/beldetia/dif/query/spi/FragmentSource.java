package com.beldetia.dif.query.spi;

import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;

import java.util.List;

/**
 * Sources of SQL parts which are to be used to build up the final
 * search.
 */
public interface FragmentSource {

	/**
	 * Should return SQL fragments which will be included in the final SQL
	 * select statement. When implementing use the symbol provider to get
	 * an appropriate representation.
	 *
	 * @param symbols symbol provider to use
	 * @return the SQL statement
	 */
	String createFragment(SymbolProvider symbols);

	/**
	 * Adds the columns the ORDER BY needs, and the fragment to select each of them.
	 */
	public static interface Sort extends FragmentSource {

		/** {@inheritDoc} */
		@Override
		public String createFragment(SymbolProvider symbols);

		public Iterable<TableColumn> getSortByColumns();

		public String createSelectFragment(SymbolProvider symbols, TableColumn column);
	}

	/**
	 * Fragment source to return join information in a database table format.
	 */
	public static interface Join extends FragmentSource {

		/**{@inheritDoc} */
		@Override
		public String createFragment(SymbolProvider symbols);

		public TableDefinition getLeftTable();

		public TableDefinition getRightTable();
	}

	/**
	 * Groups child fragments; isEmpty lets callers skip producing an empty clause.
	 */
	public static interface Composite extends FragmentSource {

		/** {@inheritDoc} */
		@Override
		public String createFragment(SymbolProvider symbols);

		public void addComponent(FragmentSource item);

		public List<FragmentSource> getItems();

		public boolean isEmpty();

	}
}
