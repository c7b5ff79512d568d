package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.SQLWhereClauseCompositeElement;
import com.im.commons.db.dml.SQLWhereClauseTermElement;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DBTableUtils;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

/**
 * Builds a WHERE condition comparing the number of related rows at the end of a relationship path
 * with a value; path, operator and value must all be set before createFragment.
 */
public final class DefaultCountMatch implements SelectAppender.CountMatch, FragmentSource {

	private Object value;
	private DFOperator operator;
	private DFRelationship.Direction[] pathFromRoot;


	
	
	@Override
	public String createFragment(SymbolProvider stmt) {
		// Recursion starts at the first relationship of the path; an empty path throws
		// ArrayIndexOutOfBoundsException.
		return generateSQL(stmt.getEncoder(), new StringBuilder(), pathFromRoot,
				0
				).toString();
				}
			

	@Override
	public void appendStatement(SQLSelectStatement stmt) {
		stmt.addWhereCondition(this);
	}

	@Override
	public void setPathFromRoot(DFRelationship.Direction[] pathFromRoot) {
		this.pathFromRoot = pathFromRoot;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public void setOperator(DFOperator operator) {
		this.operator = operator;
	}
	
	
	
	// Nests an IN subquery per relationship on the path; the last one becomes a COUNT(*) subquery compared with the value
	private StringBuilder generateSQL(TermEncoder encoder,
			StringBuilder sb,
			final DFRelationship.Direction[] pathFromRoot, 
			int level) {		
		// Each level uses the source and destination fields of one relationship, as seen from the
		// root.
		DFField dstField = pathFromRoot[level].getDestField();
		DBFieldCapability dstDbfc = DIFUtilities.findCapability(dstField, DBFieldCapability.class);
		
		DFField srcField = pathFromRoot[level].getSrcField();
		DBFieldCapability srcDbfc = DIFUtilities.findCapability(srcField, DBFieldCapability.class);
		SQLElementFactory sqle = new SQLElementFactory(encoder);
		
		//last relationship
		if(level == pathFromRoot.length-1){
			sb.append("(");
			com.im.commons.db.dml.SQLSelectStatement stmt= sqle.createSelectStatement();
			
			// COUNT(*) over the destination table, tied to the current row of the outer query by
			// the source and destination column equality below; a many-to-many relationship counts
			// the rows of its join table that refer to the row.
			TableColumn counted = joinTableColumn(pathFromRoot[level], true);
			if (counted == null) {
				counted = DBTableUtils.tableColumnForField(dstField).get();
			}
			stmt.addSelectElement(
					sqle.createSelectFunction(counted.getTable(),
							"COUNT(*)",
							null));			
			
			//and where condition between stmt and processed element
			stmt.addWhereClauseElement(
					sqle.createWhereClauseTermElement(
							DBTableUtils.tableColumnForField(srcField).get(),
							counted,
							SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS),
							SQLWhereClauseCompositeElement.Type.AND);

			sb.append(stmt.generateSql());
			sb.append(")")
				.append(" ")
				.append(operator.getDisplayName())
				.append(" ")
				.append(numericLiteral(value)); 
		}
		else{
			sb.append("(");
			// Only the first column of a key is used, so each relationship step is matched on a
			// single column.
			sb.append(encoder.encodeTableColumnRef(new TableDefinition(srcDbfc.getTableInfo()).getName(), srcDbfc.getColumns().get(0).getColumnName()));
			sb.append(" IN (");
			com.im.commons.db.dml.SQLSelectStatement stmt= sqle.createSelectStatement();
			
			TableColumn joinSrc = joinTableColumn(pathFromRoot[level], true);
			if (joinSrc == null) {
				stmt.addSelectElement(
						sqle.createSelectColumn(new TableDefinition(dstDbfc.getTableInfo()), dstDbfc.getColumns().get(0).getColumnName(),dstDbfc.getColumns().get(0).getJdbcType(),SQLJoin.NO_JOIN)
						);
			} else {
				// A many-to-many relationship selects the join table's source column, the join
				// table joined to the destination table that the deeper levels refer to.
				stmt.addSelectElement(sqle.createSelectColumn(joinSrc.getTable(), joinSrc.getColumn(), joinSrc.getJdbcType(),
						new SQLJoin(Collections.singletonList(new SQLJoin.Path(
								Collections.singletonList(joinTableColumn(pathFromRoot[level], false)),
								Collections.singletonList(DBTableUtils.tableColumnForField(dstField).get()))))));
			}
			
			// The deeper levels become a free-form WHERE inside this subquery, so a path of length
			// 3 yields IN (... IN (... (SELECT COUNT(*) ...) op value)).
			stmt.addWhereClauseElement(sqle.createWhereClauseFreeformElement(new TableDefinition(dstDbfc.getTableInfo()), 
					generateSQL(encoder, new StringBuilder(), pathFromRoot, ++level).toString()),
					SQLWhereClauseCompositeElement.Type.AND);
						
			sb.append(stmt.generateSql()); sb.append("))");
				
		}
		
		return sb;
	}

	/**
	 * The join table column on the source (or destination) side of a many-to-many step, else
	 * null.
	 */
	private static TableColumn joinTableColumn(DFRelationship.Direction dir, boolean src) {
		if (dir.getType() != DFRelationship.Type.MANY_TO_MANY) {
			return null;
		}
		DBRelationshipMtoN cap = DIFUtilities.findCapability(dir.getOwner(), DBRelationshipMtoN.class);
		List<String> columns = src == dir.isForward() ? cap.getSrcColumnNames() : cap.getDestColumnNames();
		return new TableColumn(new TableDefinition(new SchemaQualifiedName(cap.getJoinTableSchema(), cap.getJoinTableName())),
				columns.get(0), Types.OTHER);
	}

	// Renders the compared count as a plain numeric SQL literal
	private static String numericLiteral(Object value) {
		// Parsing through BigDecimal makes only numeric text reach the SQL; non-numeric values
		// throw NumberFormatException, and "5.0E1" renders as "50".
		return new BigDecimal(String.valueOf(value).trim()).toPlainString();
	}

		
}
