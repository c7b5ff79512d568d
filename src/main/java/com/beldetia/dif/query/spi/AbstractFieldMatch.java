package com.beldetia.dif.query.spi;

import com.beldetia.dif.query.api.QueryParameter;
import com.im.commons.db.dml.TableColumn;
import com.im.df.api.dml.DFOperator;

import java.io.Serializable;
import java.util.Objects;

/**
 * Abstract implementation of simple field match operations. A field match does compare
 * values in the database with constants and variables defined in the SQL query.
 * <p>
 * {@link #setParameters(String...)} has to be called with the names of the parameters so it is possible
 * to share parameters
 * on a SQLSearch. All parameters are passed on {@link #appendStatement(SQLSelectStatement)}. To declare
 * a parameter use the {@link #getParameter(int)} method to access already passed parameters and use
 * {@link #defineParameter(int, int)}. Any non-null non-empty index passed to {@link #setParameters(String[])} implies
 * a called {@link #defineParameter(int, int)} for the index as parameters has been passed already. Typically this can be
 * done on the first access to {@link #getParameter(int)}, if the {@link QueryParameter} is {@code null}.
 */
public abstract class AbstractFieldMatch implements SelectAppender.CaseInsensitiveFieldMatch,
	FragmentSource {

	/**
	 * Base for WHERE-clause field comparisons. The statement field is set only in appendStatement,
	 * so defineParameter, forceParameter and the param helpers must not be called before that.
	 */
	private TableColumn column;
	private DFOperator operator;
	private String[] paramNames;
	private QueryParameter[] parameters;
	private boolean caseInsensitive;

	private SQLSelectStatement statement;

	protected AbstractFieldMatch() {
	}

	@Override
	public void setParameters(String... names) {
		// The names array is kept as passed; the parameters array gets the same length but all
		// slots start null until defined.
		paramNames = names;
		parameters = new QueryParameter[names.length];
	}

	@Override
	public QueryParameter[] getParameters() {
		return parameters;
	}

	@Override
	public void setColumn(TableColumn column) {
		this.column = column;
	}

	public final TableColumn getColumn() {
		return column;
	}

	public final DFOperator getOperator() {
		return operator;
	}

	public final void setOperator(DFOperator operator) {
		this.operator = operator;
	}

	@Override
	public final void setCaseInsensitive(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}

	@Override
	public final boolean isCaseInsensitive() {
		return caseInsensitive;
	}

	/**
	 * Declares the parameter and, if none was created, creates an unnamed one with the given SQL
	 * type so a later getParameter(index) is never null.
	 */
	protected final void forceParameter(int index, int type) {
		defineParameter(index, type);
		if (getParameter(index) == null) { // create param manually in the specified SQL-type
			QueryParameter p = statement.createParameter(null);
			p.setSqlType(type);
			setParameter(index, p);
		}
	}

	/**
	 * Grows the array on demand to exactly index+1; e.g. a length of 2 and index 4 gives a new
	 * array of length 5 with slots 2..3 left null.
	 */
	private void setParameter(int index, QueryParameter p) {
		if (parameters == null) {
			parameters = new QueryParameter[index + 1];
		} else if (parameters.length <= index) {
			QueryParameter[] newPars = new QueryParameter[index + 1];
			System.arraycopy(parameters, 0, newPars, 0, parameters.length);
			parameters = newPars;
		}
		parameters[index] = p;
	}


	/**
	 * Create parameter at the specified index in the given SQL type. If the
	 * parameter has a name it will be used as the parameter name and re-use
	 * an already pushed parameter (must declare the same SQL-type).
	 * @param index the parameter index
	 * @param sqlType SQL-type
	 */
	protected final void defineParameter(int index, int sqlType) {
		QueryParameter p;
		// No name, an index beyond the names, a null name or the "<unique-name>" marker all mean a
		// fresh unnamed parameter.
		if (paramNames == null || paramNames.length <= index
			|| paramNames[index] == null || "<unique-name>".equals(paramNames[index])) { // undefined parameter name -> new parameter

			p = createNewParam(sqlType);
		} else { // parameter name is defined
			String n = paramNames[index];
			// A named parameter already on the statement is shared only if its SQL type matches;
			// otherwise a new parameter with the same name is requested, and createParameter may
			// throw IllegalArgumentException.
			QueryParameter param = statement.getParameters().get(n);

			if (param != null && param.getSqlType() == sqlType)
				p = param; // reusable parameter
			else {
				p = createNewParam(n, sqlType); // create a new parameter with the given name
			}
		}
		setParameter(index, p);
	}

	private QueryParameter createNewParam(int sqlType) {
		return createNewParam(null, sqlType);
	}

	private QueryParameter createNewParam(String paramName, int sqlType) {
		QueryParameter p = statement.createParameter(paramName);
		p.setSqlType(sqlType);
		return p;
	}

	/**
	 * Define parameters of this appender. Allowed only for sub-classes to call.
	 * This functions should be overridden and make {@link #defineParameter(int, int)} calls.
	 */
	protected void defineParameters(SQLSelectStatement stmt) {
	}


	/**
	 * Finalize clause, create columns and parameters so this creates only one clause with one field. This
	 * method should not cache into an internal {@link FragmentSource} as it is called only once for a search.
	 * <p>
	 * Sub-classes have to implement {@link #defineParameters(SQLSelectStatement)} and call {@link #defineParameter(int, int)}
	 * methods for each unspecified parameters when overriding.
	 */
	@Override
	public void appendStatement(SQLSelectStatement stmt) {
		// The statement must be stored before defineParameters, because defineParameter creates
		// parameters through it.
		this.statement = stmt;
		stmt.addWhereCondition(this);
		defineParameters(stmt); // let sub-classes declare their necessary parameters
	}

	/**
	 * Returns a ultra-safe reference to the current field.
	 * @param stmt the symbol provider for current statement
	 * @return a column reference safe to be used in the final query
	 */
	protected final String getFieldRef(SymbolProvider stmt) {
		return stmt.getColumnRef(getColumn().getTable().getName(), getColumn().getColumn());
	}

	/**
	 * Get the parameter. Can be {@code null} when parameters are not assigned.
	 * @param index the parameter index. Has to be a non-negative number.
	 * @return the parameter at the given index or {@code null} if the parameter
	 * list is null or it does not assign the parameter at the given index as it is
	 * invalid (greater than list size)
	 */
	protected final QueryParameter getParameter(int index) {
		// An undefined index yields null, which makes resolveValue fall back to a literal.
		if (parameters == null || parameters.length <= index)
			return null;
		return parameters[index];
	}

	/**
	 * Resolves a value for this operation. If the parameter is not null, assigns the {@code value}
	 * to the parameter and returns a typed parameter reference; a parameter shared with a match
	 * that bound another value (the same operand as {@code %ab%} and as {@code ab%}) is left to it,
	 * and this match binds a new parameter. Otherwise the value is encoded as a literal.
	 * @param stmt the symbol provider
	 * @param value the value of the constant
	 * @param index parameter index to use
	 * @param sqlType SQL type for the constant
	 * @return the reference in the final querry
	 */
	protected final String resolveValue(SymbolProvider stmt, Object value, int index, int sqlType) {
		QueryParameter p = getParameter(index);
		// Only null or Serializable values can go into a parameter; anything else is inlined as an
		// encoded literal of the given SQL type.
		if (p != null && (value == null || value instanceof Serializable)) {
			if (p.getValue() != null && !Objects.deepEquals(p.getValue(), value)) {
				p = createNewParam(p.getSqlType());
				setParameter(index, p);
			}
			p.setValue((Serializable) value);
			return stmt.getEncoder().encodeParamReference(p.getName(), sqlType);
		} else
			return stmt.getEncoder().encodeLiteral(value, sqlType);
	}

}
