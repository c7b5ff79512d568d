package com.beldetia.dif.query.spi;

import com.beldetia.dif.query.api.QueryParameter;
import com.im.commons.db.dml.TableColumn;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFOperator;

import java.util.List;

/**
 * Responsible for appending some clause to an SQL statement. Needs to validate the {@code DFTermExpression} and
 * append expressions which are considered valid (supported and identified as an appropriate expression).
 * Appenders may be reusable if not otherwise stated. Typically each clause is connected to a final SQL statement
 * by eg. logical operation. After appending a sub-clause the final SQL statement contains only one WHERE clause, the
 * clause of the child.
 * <p>
 * A provided {@link AppenderFactory} shall be used by any {@link SelectAppender}
 * to build up some additional clauses for proper and well optimized execution.
 *
 */
public interface SelectAppender {

	/**
	 * Appends the SQL clause to the statement.
	 * All required parameters has to be added to the statement.
	 *
	 * @param stmt the SQL statement under construction
	 */
	public void appendStatement(SQLSelectStatement stmt);

	/**
	 * A comparison of one column against values, bound through named parameters; parameter indices
	 * follow the order of setParameters.
	 */
	public interface FieldMatch extends SelectAppender {
		/**
		 * Set names of parameters. The first name is the parameter with index 0,
		 * second with index 1 and so on. Each free parameter should have a non-null name
		 * but please avoid passing <em>null</em> values to the array to avoid mistakes.
		 * Value {@code <unique-name>} as parameter shall mean any unique parameter will be created
		 * in the current statement.
		 *
		 * @param names non null array of unique non-null names of parameters
		 *
		 */
		public void setParameters(String... names);

		/**
		 * Must be set before appending; the fragment is built from this column's table and name.
		 */
		public void setColumn(TableColumn column);

		/**
		 * Values are applied in the same order as the parameter indices.
		 */
		public void setValue(Object... values);

		/**
		 * Returns the parameters of this match. Only assigned when appended to a {@link SQLSelectStatement}
		 *
		 * @return array of parameters
		 */
		public QueryParameter[] getParameters();
	}

	/**
	 * Lets a case-insensitive flag travel with the match; the implementation decides how the SQL
	 * honours it.
	 */
	public interface CaseInsensitiveFieldMatch extends FieldMatch {

		public boolean isCaseInsensitive();

		public void setCaseInsensitive(boolean caseInsensitive);
	}

	/**
	 * Appender object which takes path and an aggregate operation and returns the count of elements under the
	 * last relationship edge in the path. Left outer joins each intermediate relationship table with the filtered
	 * node and result of the former and at the end joins the filtered edge's range node to the result. The result
	 * is either the count of the relationship edges or the number of the reachable nodes based on the setting.
	 * Raw selection result is either a union or a left-join of all vertices reached from the filtered node via
	 * the vertex's respective relationship edges.
	 *
	 * <table summary="How the count vertex appender mixes down to SQL">
	 * <tr><td>Unlimited Composition (Root Path)</td>
	 * 		<td>
	 * 			<pre>WHERE v . ID &gt; &lt;number&gt;</pre>
	 * 		</td>
	 * 		<td><pre>(
	 *  SELECT [DISTINCT] v.ID as vid FROM root_node v
	 *  WHERE v.ID IN (
	 *    SELECT e[n].range FROM edge_table[0] e
	 *    LEFT JOIN edge_table[N-1] e[N-1]
	 *    ON e[n-1].range = e[n].domain
	 *    ...
	 *  )) t1 WHERE t1.vid &gt; &lt;reference&gt;</pre>
	 * 		</td>
	 * </tr>
	 * <tr><td>Left join composition (Leftst Path)</td><td rowspan="2"> By <em>AND</em> operator</td>
	 * 		<td>
	 * 			<pre>(1 - ID IS NULL) HAVING SUM(1) &gt; &lt;reference&gt;</pre>
	 * 		</td><td><pre>SELECT [DISTINCT] v.ID as vid FROM root_node v
	 *  LEFT JOIN edge_table[0] e[0]
	 *  ON v.ID = e[0].range
	 *  LEFT JOIN edge_table[1] e[1]
	 *  ON v.ID = e[1].range
	 *  ...
	 *  LEFT JOIN edge_table[n] e[n]
	 *  ON e[n-1].range = e[n].domain
	 *  ...
	 *  LEFT JOIN edge_table[N-1] e[N-1]
	 *  ON e[n-1].range = e[n].domain
	 *</pre>
	 * </td></tr>
	 * <tr><td>Unlimited Composition (Root Path)</td>
	 * 		<td>
	 * 			<pre>ID IS NULL <em>aggregate</em> COUNT(1) &lt; &lt;reference&gt;</pre>
	 * 		</td><td><pre>SELECT [DISTINCT] v.ID a vid FROM root_node v
	 *  LEFT JOIN edge_table[0] e[0]
	 *  ON v.ID = e[0].range
	 *  LEFT JOIN edge_table[1] e[1]
	 *  ON v.ID = e[1].range
	 *  ...
	 *  LEFT JOIN edge_table[n] e[n]
	 *  ON e[n-1].range = e[n].domain
	 *  ...
	 *  LEFT JOIN edge_table[N-1] e[N-1]
	 *  ON e[n-1].range = e[n].domain
	 * ) t2 WHERE t2.vid IS NULL
	 * GROUP BY t2.vid
	 * HAVING COUNT(t2.vid) &gt; &lt;reference&gt;</pre>
	 * 		</td></tr>
	 * </table>
	 */
	public interface CountMatch extends SelectAppender {

		/** number of the edge to count
		*
		* @param path path from this to the number of matching leaf elements
		*/
		public void setPathFromRoot(DFRelationship.Direction[] path);

		/**
		 * The reference value that the count is compared against using the operator.
		 */
		public void setValue(Object value);

		public void setOperator(DFOperator operator);
	}

	/**
	 * The columns are paired by position, so the two lists are expected to be the same length.
	 */
	public interface JoinMatch extends SelectAppender {

		public void setColumns(List<? extends TableColumn> leftColumns,
			List<? extends TableColumn> rightColumns);
	}


	/**
	 * Sort entries are applied in the order addSort is called.
	 */
	public interface Sort extends SelectAppender {

		void addSort(TableColumn column, boolean ascending);
	}



}
