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
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DBTableUtils;

import java.math.BigDecimal;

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
		DBFieldCapability dstDbfc = (DBFieldCapability) DIFUtilities.findCapability(dstField, DBFieldCapability.class);
		
		DFField srcField = pathFromRoot[level].getSrcField();
		DBFieldCapability srcDbfc = (DBFieldCapability) DIFUtilities.findCapability(srcField, DBFieldCapability.class);
		SQLElementFactory sqle = new SQLElementFactory(encoder);
		
		//last relationship
		if(level == pathFromRoot.length-1){
			sb.append("(");
			com.im.commons.db.dml.SQLSelectStatement stmt= sqle.createSelectStatement();
			
			// COUNT(*) over the destination table, tied to the current row of the outer query by
			// the source and destination column equality below.
			stmt.addSelectElement(
					sqle.createSelectFunction(new TableDefinition(dstDbfc.getTableInfo()),
							"COUNT(*)",
							null));			
			
			//and where condition between stmt and processed element
			stmt.addWhereClauseElement(
					sqle.createWhereClauseTermElement(
							DBTableUtils.tableColumnForField(srcField).get(),
							DBTableUtils.tableColumnForField(dstField).get(),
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
			
			stmt.addSelectElement(
					sqle.createSelectColumn(new TableDefinition(dstDbfc.getTableInfo()), dstDbfc.getColumns().get(0).getColumnName(),dstDbfc.getColumns().get(0).getJdbcType(),SQLJoin.NO_JOIN)
					);
			
			// The deeper levels become a free-form WHERE inside this subquery, so a path of length
			// 3 yields IN (... IN (... (SELECT COUNT(*) ...) op value)).
			stmt.addWhereClauseElement(sqle.createWhereClauseFreeformElement(new TableDefinition(dstDbfc.getTableInfo()), 
					generateSQL(encoder, new StringBuilder(), pathFromRoot, ++level).toString()),
					SQLWhereClauseCompositeElement.Type.AND);
						
			sb.append(stmt.generateSql()); sb.append("))");
				
		}
		
		return sb;
	}

	// Renders the compared count as a plain numeric SQL literal
	private static String numericLiteral(Object value) {
		// Parsing through BigDecimal makes only numeric text reach the SQL; non-numeric values
		// throw NumberFormatException, and "5.0E1" renders as "50".
		return new BigDecimal(String.valueOf(value).trim()).toPlainString();
	}

		
}
