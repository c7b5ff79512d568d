package com.beldetia.dif.db.api.field;

import static com.google.common.base.Objects.equal;
import static com.google.common.collect.Sets.newHashSet;
import static com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType.findByName;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.ddl.DBDatabaseInfo.ResizingSupported;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability.DBColumn;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.PropertiesEditingConfigurable.Extra;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;
import java.util.Set;

/**
 * Implementation of a database column field.
 */
public final class DBColumnImpl implements DBColumn, Extra {
	
	/**
	 * Replaced only through field.updateColumnName or by handleUpdateColInfo; setColumnName itself
	 * never assigns it.
	 */
	private String columnName;
	private int scale;
	private int length;
	private boolean required;
	private Boolean oracleTextIndex;
	private String defaultValue;
	private int jdbcType;
	private String nativeType;
	private ColumnSQLType columnType;
	private ResizingSupported resizingSupported;
	private String formatString;
	/**
	 * Columns may be dropped unless setCanDrop(false) is called.
	 */
	private boolean canDrop = true;
	private DBFieldAbstractImpl field;
	private final Set<String> readOnlyProperties = newHashSet();
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private boolean valid;
	/**
	 * Set only by init; the single-argument constructor leaves the column uninitialized with only
	 * its name known.
	 */
	private boolean initialized = false;
	
	/**
	 * Constructor.
	 * 
	 * @param columnName the name of the column
	 */
	public DBColumnImpl(String columnName) {
		this.columnName = columnName;
	}
	
	/**
	 * Initialize the column.
	 * 
	 * @param field the parent field
	 * @param columnName the name of the column
	 * @param scale the numeric scale
	 * @param length the length
	 * @param required true if this column is required
	 * @param oTextIndex if present, indicates the presence (if true) or absence
	 * (if false) of an Oracle text index on this column; can have a null value,
	 * which means no information is available
	 * @param defaultValue the default value definition of the column
	 * @param jdbcType the jdbc type for this column
	 * @param nativeType the column's native type
	 * @param resizingSupported if and how a column of this database type can be resized
	 * @param formatString a pattern for forming a column definition from the column's length
	 * and scale
	 * @param valid sets whether the underlying db column exists
	 */
	public void init(DBFieldAbstractImpl field, String columnName, int scale, int length, boolean required,
			Boolean oTextIndex, String defaultValue, int jdbcType, String nativeType, ResizingSupported resizingSupported,
			String formatString, boolean valid) {
		this.field = field;
		this.columnName = columnName;
		this.scale = scale;
		this.length = length;
		this.required = required;
		this.oracleTextIndex = oTextIndex;
		this.defaultValue = defaultValue;
		this.jdbcType = jdbcType;
		this.nativeType = nativeType;
		this.resizingSupported = resizingSupported;
		this.formatString = formatString;
		// The column type is always derived from the native type name, so it changes only when
		// init is called again.
		this.columnType = findByName(nativeType);
		this.valid = valid;
		this.initialized = true;
	}
	
	@Override
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName, DFEnvironmentRW env) {
		// The null-tolerant comparison skips the field update when the name is unchanged,
		// including when both names are null.
		if (equal(columnName, this.columnName)) { return; }
		field.updateColumnName(this, columnName, env);
	}

	public int getScale() {
		return scale;
	}

	/**
	 * Does not assign scale. It builds the new definition from the current length and the
	 * requested scale and hands it to the parent field, so the stored value changes only when
	 * handleUpdateColInfo reports the result.
	 */
	public void setScale(int scale, DFEnvironmentRW env) {
		if (this.scale == scale) { return; }
		String newColumnDefinition = columnDefinition(length, scale);
		field.updateColumnDefinition(this, newColumnDefinition, env);
	}

	public int getLength() {
		return length;
	}

	/**
	 * Like setScale, this leaves length untouched and passes a definition built from the requested
	 * length and current scale; a null definition is passed on when formatString is null.
	 */
	public void setLength(int length, DFEnvironmentRW env) {
		if (this.length == length) { return; }
		String newColumnDefinition = columnDefinition(length, scale);
		field.updateColumnDefinition(this, newColumnDefinition, env);
	}

	public boolean isRequired() {
		return required;
	}
	
	@Override
	public Boolean isOracleTextIndex() {
		return oracleTextIndex;
	}
	
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
	
	@Override
	public int getJdbcType() {
		return jdbcType;
	}

	public String getNativeType() {
		return nativeType;
	}
	
	@Override
	public ColumnSQLType getColumnType() {
		return columnType;
	}

	@Override
	public String columnDefinition() {
		return columnDefinition(length, scale);
	}
	
	/**
	 * Length and scale are passed as strings so MessageFormat does not apply number grouping; with
	 * "NUMBER({0},{1})", 12000 and 2 this gives "NUMBER(12000,2)" rather than "NUMBER(12,000,2)".
	 * Returns null when no format pattern was set.
	 */
	private String columnDefinition(int length, int scale) {
		if (formatString == null) { return null; }
		return MessageFormat.format(formatString, "" + length, "" + scale);
	}
	
	public DFField getField() {
		return field;
	}
	
	public ResizingSupported getResizingSupported() {
		return resizingSupported;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
	
	/**
	 * Modifies whether this column can be dropped or not.
	 * @param canDrop modifies the property that turns the drop operation
	 * of this column on or off
	 */
	public void setCanDrop(boolean canDrop) {
		this.canDrop = canDrop;
	}
	
	public boolean canDrop() {
		return canDrop;
	}
	
	/**
	 * Check which properties can be edited.
	 * @param propName the property name that is checked
	 * @return true, if the requested property is allowed to be edited
	 */
	public boolean isPropertyEditable(String propName) {
		return !readOnlyProperties.contains(propName);
	}

	/**
	 * Sets a property as editable or not.
	 * An editable property means the property's corresponding field in the
	 * chosen property editing dialog is available for editing.
	 * @param propName the name of the property
	 * @param editable true, if the property should be editable
	 */
	@Override
	public void setPropertyEditable(String propName, boolean editable, DFEnvironmentRW env) {
		// Only names marked as not editable are stored; any property never mentioned is editable
		// by default.
		if (editable) {
			if (readOnlyProperties.contains(propName)) {
				readOnlyProperties.remove(propName);
			}
		} else {
			if (!readOnlyProperties.contains(propName)) {
				readOnlyProperties.add(propName);
			}
		}
	}
	
	/**
	 * Updates information about the column in the table.
	 * 
	 * Updates the values of its fields with the input parameter's.
	 * This also involves the generation of property change events.
	 * @param oldInfo the old column information
	 * @param newInfo the new column information
	 * @see DBColInfo
	 */
	@Override
	public void handleUpdateColInfo(DBColInfo oldInfo, DBColInfo newInfo) {
		// A null newInfo means the column no longer exists: the name is kept, valid becomes false,
		// and the remaining properties are reset to 0, false or null.
		if (newInfo != null) {
			handleUpdateColumnName(newInfo.getColumnName());
			handleUpdateColumnValid(true);
		} else {
			handleUpdateColumnValid(false);
		}
		// Each handler fires its event only when the value actually changes, so repeated identical
		// updates produce no events.
		handleUpdateLength(newInfo != null ? newInfo.getLength() : 0);
		handleUpdateScale(newInfo != null ? newInfo.getScale() : 0);
		handleUpdateRequired(newInfo != null ? newInfo.isRequired() : false);
		handleUpdateOracleTextIndex(newInfo != null ? newInfo.isOracleTextIndexPresent() : false);
		handleUpdateColumnDefault(newInfo != null ? newInfo.getDefaultValue() : null);
	}
	
	@Override
	public boolean isColumnValid() {
		return valid;
	}
	
	@Override
	public boolean isColumnInitialized() {
		return initialized;
	}
	
	private void handleUpdateColumnName(String newName) {
		if (!equal(columnName, newName)) {
			String old = columnName;
			columnName = newName;
			pcs.firePropertyChange("columnName", old, newName);
		}
	}
	
	private void handleUpdateLength(int newLength) {
		if (length != newLength) {
			// Both definitions are computed around the assignment so the columnDefinition event
			// carries the before and after text; moving either call past the assignment would make
			// them equal.
			Integer oldValue = new Integer(length);
			String oldColumnDefinition = columnDefinition();
			length = newLength;
			String newColumnDefinition = columnDefinition();
			pcs.firePropertyChange("length", oldValue, new Integer(length));
			pcs.firePropertyChange("columnDefinition", oldColumnDefinition, newColumnDefinition);
		}
	}
	
	private void handleUpdateScale(int newScale) {
		if (scale != newScale) {
			Integer oldValue = new Integer(scale);
			String oldColumnDefinition = columnDefinition();
			scale = newScale;
			String newColumnDefinition = columnDefinition();
			pcs.firePropertyChange("scale", oldValue, new Integer(scale));
			pcs.firePropertyChange("columnDefinition", oldColumnDefinition, newColumnDefinition);
		}
	}
	
	private void handleUpdateRequired(boolean newRequired) {
		if (required != newRequired) {
			required = newRequired;
			// Because the value changed and is boolean, the old value must be the negation of the
			// new one.
			pcs.firePropertyChange("required", !newRequired, newRequired);
		}
	}
	
	/**
	 * Takes a primitive, so a stored null, meaning no information, always differs from the
	 * incoming value and is replaced by an explicit true or false. The "otext" event then reports
	 * the negation as the old value even though the stored value was null.
	 */
	private void handleUpdateOracleTextIndex(boolean newOracleTextIndex) {
		if (!equal(this.oracleTextIndex, newOracleTextIndex)) {
			this.oracleTextIndex = newOracleTextIndex;
			pcs.firePropertyChange("otext", !newOracleTextIndex, newOracleTextIndex);
		}
	}
	
	private void handleUpdateColumnDefault(String newDefault) {
		if (!equal(this.defaultValue, newDefault)) {
			String old = this.defaultValue;
			this.defaultValue = newDefault;
			pcs.firePropertyChange("defaultValue", old, newDefault);
		}
	}
	
	private void handleUpdateColumnValid(boolean newValid) {
		if (valid != newValid) {
			valid = newValid;
			pcs.firePropertyChange("columnValid", !newValid, newValid);
		}
	}
}
