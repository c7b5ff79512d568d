/*
 * Implements a database-backed field of an entity by handing data-type behaviour (columns,
 * required state, default value, sorting, value handling, conversion) to a data type
 * implementation that a subclass builds in createFieldType. init must run before anything else: it
 * stores the entity, type and table index, creates and attaches the data type implementation, and
 * registers it, this field and an edit capability as capabilities. The table accessors index the
 * entity's table set with the stored table index. setRequired and setDefaultValue build lists of
 * schema operations, apply them through the schema, then update the implementation and fire a
 * property change. updateColumnName and updateColumnDefinition apply operations without changing
 * local state, and removeField only appends operations to the caller's list.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.internal.DataEditCapabilityImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBFieldHasOracleTextIndex;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Base implementation of @link{DFField} as a wrapper around data type capability
 * implementation.
 */
public abstract class DBFieldAbstractImpl extends FieldAbstract implements DBFieldCapability {
    /**
     * Used only by the two deprecated pick-list methods to log each call and each field without a
     * pick list.
     */
    private static final Logger LOG = Logger.getLogger(DBFieldAbstractImpl.class.getName());

    private DFEntity entity;
    /**
     * Set once by init; most getters delegate to it, so calling them before init throws
     * NullPointerException.
     */
    private DBFieldDataTypeAbstractImpl impl;
    private DataEditCapabilityImpl dataEditCapability;
    private String type;
    /**
     * Position of this field's table in the entity's table-set arrays; both the table infos and
     * the joins are read at this index.
     */
    private int tableIndex = 0;

    protected DBFieldAbstractImpl(String id, String name, String desc) {
        super(id, name, desc);
    }

    /**
     * Finish initialising this field by creating and installing the data type
     * implementation and the data edit capability.
     * @param entity
     * @param type
     * @param colNames
     * @param tableIndex index of @link{DBTableInfo} this field belongs to
     */
    protected void init(DFEntity entity, String type, String[] colNames, int tableIndex,
            List<PropInfo> xAttrs) {
        assert entity != null;

        // Built before any field is assigned, so during createFieldType this object's getEntity
        // and getType still return their old values (null on first init).
        DBFieldDataTypeAbstractImpl dtImpl = createFieldType(type, entity, colNames, xAttrs);

        this.type = type;
        this.entity = entity;
        this.impl = dtImpl;
        this.tableIndex = tableIndex;

        // The implementation is attached first, then this object and the implementation are
        // registered so that capability lookups on the field can find either of them.
        impl.attach(this);
        addCapability(this);
        addCapability(dtImpl);

        // Created last so it sees the extended attributes; it is only usable after initDataEdit
        // supplies an environment.
        this.dataEditCapability = new DBFieldEditCapability(this, getXAttributesImpl());
        addCapability(dataEditCapability);
    }

    /**
     * Subclass hook that picks the concrete data type implementation for the given type name,
     * column names and extended attributes.
     */
    protected abstract DBFieldDataTypeAbstractImpl createFieldType(
            String type, DFEntity entity, String[] colNames,
            List<PropInfo> xAttrs);

    @Override
    public final void initType(DFField.Required required, DFField.Required[] validRequiredValues) {
        // Passes null as the third argument, in contrast to initTypeDB, which takes its properties
        // from the database table info.
        impl.init(required, validRequiredValues, null);
    }

    /**
     * Loads type properties from the table at this field's index, then adds the Oracle Text marker
     * capability if the first column reports one. Boolean.TRUE.equals treats a null answer as
     * false. A field with no columns throws IndexOutOfBoundsException here.
     */
    public void initTypeDB(DFEnvironmentRW env) {
        TableSetInfo desc = getEntityImpl().getTableSetInfo();
        DBTableInfo ti = desc.getTableInfos()[getTableIndex()];
        impl.initPropsFromDB(ti, env);
        DBFieldCapability.DBColumn col = getColumns().get(0);
        if (Boolean.TRUE.equals(col.isOracleTextIndex())) {
            addCapability(new DBFieldHasOracleTextIndex());
        }
    }

    public final void initDataEdit(DFEnvironmentRW env) {
        dataEditCapability.init(env);
    }

    @Override
    public final DBNameUtils.Validator getNameValidator() {
        // The validator is given the entity's field list and this field's current name, so the
        // name can be checked against the other fields.
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.FIELD,
                entity.getFields(), getName());
    }

    public final int getTableIndex() {
        return tableIndex;
    }

    public final DBTableInfo getTableInfo() {
        return getEntityImpl().getTableSetInfo().getTableInfos()[tableIndex];
    }

    public final String getTable() {
        return getTableInfo().getName();
    }

    public final String getDBSchemaName() {
        return getTableInfo().getSchema();
    }

    public final SchemaQualifiedName getSchemaPlusTable() {
        return new SchemaQualifiedName(getTableInfo());
    }

    public final SQLJoin getJoin() {
        // The joins array is indexed in parallel with the table infos, so index 0 and index 1
        // describe the first and second table of the set.
        return getEntityImpl().getTableSetInfo().getJoins()[tableIndex];
    }

    public final DBEntityAbstractImpl getEntityImpl() {
        return (DBEntityAbstractImpl) getEntity();
    }

    @Override
    public final DFEntity getEntity() {
        return entity;
    }

    @Override
    public final String getType() {
        return type;
    }

    @Override
    public final DFSchema getSchema() {
        return getEntity().getSchema();
    }

    /**
     * @deprecated use DFFieldPickListCapability instead
     */
    @Deprecated
    public final boolean isDistinctValues() {
        LOG.log(Level.INFO, "Method isDistinctValues() has been deprecated. Use DFFieldPickListCapability instead.");
        // Delegates to the pick-list capability; a field without one is logged and treated as
        // having no distinct-value list.
        DFFieldPickListCapability pickList = DIFUtilities.findCapability(
                this, DFFieldPickListCapability.class);
        if (pickList == null) {
            LOG.log(Level.INFO, "Picklist is not supported for the field ({0}).", getName());
            return false;
        }
        // Only FIELD_VALUES counts as true; any other type, including null, gives false.
        return pickList.getSelectedType() == DFFieldPickListCapability.PickListType.FIELD_VALUES;
    }

    /**
     * @deprecated use DFFieldPickListCapability instead
     */
    @Deprecated
    public final void setDistinctValues(boolean distinctValues, DFEnvironmentRW env) {
        LOG.log(Level.INFO, "Method setDistinctValues() has been deprecated. Use DFFieldPickListCapability instead.");
        DFFieldPickListCapability pickList = DIFUtilities.findCapability(
                this, DFFieldPickListCapability.class);
        if (pickList == null) {
            LOG.log(Level.INFO, "Picklist is not supported for the field ({0}). Method call setDistinctValuesMethod is ignored.", getName());
            return;
        }

        // True selects the field's own values; false selects no pick list.
        pickList.setSelectedType(distinctValues ? DFFieldPickListCapability.PickListType.FIELD_VALUES : null, env);
    }

    @Override
    public final FieldInfo getXmlBean() {
        String fldId = getId();
        String fldName = getName();
        String fldType = getType();
        String fldDescription = getDescription();
        AbstractFieldInfo.Required dtoRequired =
                getRequired().getFieldInfoConstant();
        // These assertions hold only when assertions are enabled; the bean built below needs a
        // non-empty id, name and type.
        assert fldId != null && fldId.length() > 0;
        assert fldName != null && fldName.length() > 0;
        assert fldType != null && fldType.length() > 0;
        List<DBFieldCapability.DBColumn> cols = getColumns();
        List<FieldInfo.ColumnInfo> xmlCols = new ArrayList<>();
        if (cols != null) {
            // Columns are copied in their getColumns order, keeping name, JDBC type, default and
            // the text-index flag.
            for (int j = 0; j < cols.size(); ++j) {
                DBFieldCapability.DBColumn col = cols.get(j);
                FieldInfo.ColumnInfo xmlCol = new FieldInfo.ColumnInfo(
                        col.getColumnName(), col.getJdbcType(),
                        col.getDefaultValue(), col.isOracleTextIndex());
                xmlCols.add(xmlCol);
            }
        }
        // A table index of 0 is written as null, so only fields on secondary tables record an
        // index; extended attributes are turned into property infos.
        return new FieldInfo(fldId, fldName, fldType, dtoRequired, xmlCols,
                null, InfoUtils.mapToProps(getXAttributes()), fldDescription, null, getTableIndex() != 0 ? getTableIndex() : null, findOwner());
    }

    @Override
    protected final void addCommaSeparatedPropsForToString(StringBuilder buf) {
        super.addCommaSeparatedPropsForToString(buf);
        // Adds the extended attributes to the toString output only when they exist, after the
        // properties written by the superclass.
        if (getXAttributesImpl() != null) {
            buf.append(",");
            getXAttributesImpl().dump(buf);
        }
    }

    final void updateColumnDefinition(
            DBColumn col,
            String newColumnDefinition,
            DFEnvironmentRW env
            ) {

        TableSetInfo tset = getEntityImpl().getTableSetInfo();
        // The column is looked up before the no-change check, so an unknown column throws
        // IllegalArgumentException even when the definition would not change.
        DBColInfo colInfo = findDBColInfo(tset, col.getColumnName());
        if (colInfo == null) {
            throw new IllegalArgumentException("Unable to find DBColInfo for column " + col);
        }

        String oldDef = col.columnDefinition();
        // Same definition text: no operation is applied. col.columnDefinition() must not be null.
        if (oldDef.equals(newColumnDefinition)) {
            return;
        }

        // A single operation is applied through the schema, and no local state is changed here.
        getSchemaImpl().applyOperation(
                OperationDefinitionFactory.updateColumnDefinition(
                tset, tableIndex, colInfo, newColumnDefinition),
                env);
    }

    final void updateColumnName(
            DBFieldCapability.DBColumn col,
            String newName,
            DFEnvironmentRW env) {

        TableSetInfo tset = getEntityImpl().getTableSetInfo();
        DBColInfo colInfo = findDBColInfo(tset, col.getColumnName());
        if (colInfo == null) {
            throw new IllegalArgumentException(
                    "Unable to find DBColInfo for column " + col);
        }

        String oldName = col.getColumnName();
        // Equal names (case-sensitive) skip the rename entirely.
        if (oldName.equals(newName)) {
            return;
        }

        // Both operations go into one applyOperations call: first the column rename, then a field
        // update built from a copy of the current bean, which carries the rename operation's ID.
        List<OperationDefinition> ops = new ArrayList<>();
        OperationDefinition updateColOp =
                OperationDefinitionFactory.updateColumnName(
                tset, tableIndex, colInfo, newName);
        ops.add(updateColOp);

        FieldInfo oldBean = getXmlBean();
        FieldInfo newBean = new FieldInfo(oldBean);
        ops.add(OperationDefinitionFactory.updateField(getSchema().getId(),
                getEntityImpl().getId(),
                oldBean, newBean, new String[]{updateColOp.getID()}));
        getSchemaImpl().applyOperations(ops, env);
    }

    protected final DBColInfo findDBColInfo(TableSetInfo tset,
            String colName) {
        // Looks the column up by name in the table at this field's index; the tset argument does
        // not affect the result.
        DBTableInfo ti = findDBTableInfo();
        return ti.getColumn(colName);
    }

    /**
     * Maps a position in getColumns to its column info, e.g. index 1 is the field's second column,
     * looked up in table tableIndex.
     */
    protected DBColInfo findDBColInfo(int colIndex) {
        DBFieldCapability.DBColumn col = getColumns().get(colIndex);
        String colName = col.getColumnName();
        return getEntityImpl().getTableInfos()[tableIndex].getColumn(colName);
    }

    protected final DBTableInfo findDBTableInfo() {
        return
                getEntityImpl().getTableSetInfo().getTableInfos()[tableIndex];
    }

    @Override
    public final DFField.Required getRequired() {
        return impl.getRequired();
    }

    public final void setRequired(DFField.Required required, DFEnvironmentRW env) {
        // Does nothing when the value is unchanged, so no operations are applied and no event is
        // fired.
        if (getRequired() != required) {
            DFField.Required oldVal = getRequired();
            FieldInfo oldBean = getXmlBean();
            FieldInfo newBean = oldBean.updateRequired(required.getFieldInfoConstant());
            TableSetInfo tset = getEntityImpl().getTableSetInfo();
            List<OperationDefinition> ops = new ArrayList<>();
            List<? extends DBFieldCapability.DBColumn> cols = impl.getColumns();
            // The column NOT NULL flag is only changed for single-column fields. TRUE sets NOT
            // NULL and every other value clears it; fields with several columns get only the field
            // update.
            if (cols.size() == 1) {
                boolean isNotNull;
                switch (required) {
                case TRUE:
                    isNotNull = true;
                    break;
                default:
                    isNotNull = false;
                    break;
                }
                DBColInfo colInfo = findDBColInfo(0);
                ops.add(OperationDefinitionFactory.updateColumnNotNull(
                        tset, tableIndex, colInfo, isNotNull));
            }

            ops.add(OperationDefinitionFactory.updateField(getSchema().getId(),
                    getEntityImpl().getId(), oldBean, newBean));

            // The implementation and listeners are updated only after applyOperations returns, so
            // if it throws, the field keeps its old value and no event fires.
            getSchemaImpl().applyOperations(ops, env);

            impl.setRequired(required);
            firePropertyChange("required", oldVal, required);
        }
    }

    public final DFField.Required[] getValidRequiredValues() {
        List<DBFieldCapability.DBColumn> cols = getColumns();
        if (cols.size() == 1) {
            DBFieldCapability.DBColumn col = cols.get(0);
            // Scans the first table of the entity and compares names ignoring case; a single
            // column that matches a pseudo column allows only AUTO.
            for (DBColInfo info : getEntityImpl().getTableInfos()[0].getColumns()) {
                if (info.getColumnName().equalsIgnoreCase(col.getColumnName()) && 
                        info.getImplementationType() == DBColInfo.ImplementationType.PSEUDO_COLUMN) {
                    return new DFField.Required[]{DFField.Required.AUTO};
                }
            }
        }
        return impl.getValidRequiredValues();
    }

    public final DefaultValue getDefaultValue() {
        return impl.getDefaultValue();
    }

    public final void setDefaultValue(DefaultValue newDefault, DFEnvironmentRW env) {
        // newDefault must not be null, because equals is called on it; an equal default applies
        // nothing.
        if (!newDefault.equals(impl.getDefaultValue())) {
            DefaultValue oldVal = getDefaultValue();
            TableSetInfo tset = getEntityImpl().getTableSetInfo();
            List<OperationDefinition> ops = new ArrayList<>();
            String[] newDefValues = newDefault.getStringValues();
            Class[] colClasses = getColumnClasses();
            List<? extends DBFieldCapability.DBColumn> cols =
                    impl.getColumns();
            DBDatabaseInfo dbInfo = getEntityImpl().getSchemaImpl().getDBInfo();
            // Column i takes string value i and column class i, converted to a database literal
            // for that column's type. For two columns, newDefValues and colClasses must each hold
            // at least two entries, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < cols.size(); ++i) {
                DBColInfo colInfo = findDBColInfo(i);
                String colVal = dbInfo.convertAndWriteVariable(
                        colClasses[i].getName(), cols.get(i).getColumnType(),
                        newDefValues[i]);
                ops.add(OperationDefinitionFactory.updateColumnDefault(
                        tset, tableIndex, colInfo, colVal));
            }
            // All default updates are applied before the implementation is changed, so a failure
            // leaves the old default in place.
            getSchemaImpl().applyOperations(ops, env);
            impl.setDefaultValue(newDefault);
            firePropertyChange("defaultValue", oldVal, newDefault);
        }
    }

    @Override
    public final List<DBFieldCapability.DBColumn> getColumns() {
        return impl.getColumns();
    }

    public final String[] getSortColumnNames(boolean isAscending) {
        return impl.getSortColumnNames(isAscending);
    }

    public final boolean[] getSortColumnsAscDesc(boolean isAscending) {
        return impl.getSortColumnsAscDesc(isAscending);
    }

    public final void setSortColumns(String[] namesAsc, String[] namesDesc,
            boolean[] asc, boolean[] desc) {
        impl.setSortColumns(namesAsc, namesDesc, asc, desc);
    }

    public final DBValueHandler getValueHandler() {
        return impl.getValueHandler();
    }

    public final Class getFieldClass() {
        return impl.getFieldClass();
    }

    public final Class[] getColumnClasses() {
        return impl.getColumnClasses();
    }

    public final boolean isSortable() {
        return impl.isSortable();
    }

    /**
     * Every field of this kind is reported as queryable, whatever its data type.
     */
    public final boolean isQueryable() {
        return true;
    }

    @Override
    public final DFItem.Handle<DFField> getHandle() {
        return doGetHandle();
    }

    public final DFDataConvertor getConvertor() {
        return impl.getConvertor();
    }

    public final String getTooltip() {
        DFFieldDataTypeCapability capability = DIFUtilities.findCapability(this, DFFieldDataTypeCapability.class);
        // Stays null when the field has no data-type capability, and is then passed to the message
        // as null.
        String typeName = null;
        if (capability != null) {
            typeName = capability.getDataTypeName();
        }
        StringBuilder columns = new StringBuilder();
        for (DBColumn col : getColumns()) {
            if (columns.length() > 0) {
                columns.append(", ");
            }
            columns.append(col.getColumnName());
            // Columns the capability reports as invalid get a localized marker after their name,
            // e.g. "A, B (invalid)".
            if (!col.isColumnValid()) {
                columns.append(" (").append(NbBundle.getMessage(DBFieldAbstractImpl.class, "DBFieldAbstractImpl.column.invalid")).append(")");
            }
        }
        DefaultValue defVal = getDefaultValue();
        // A default with no converted value is shown as an empty string rather than "null".
        String defValStr = defVal.getConvertedValue() == null ? "" : defVal.getConvertedValue().toString();
        return NbBundle.getMessage(DBFieldAbstractImpl.class, "DBFieldAbstractImpl.tooltip",
                new Object[]{getName(), typeName, columns.toString(), getRequired(), defValStr});
    }

    public void handleUpdateColInfo(int colIndex, DBColInfo old, DBColInfo nue) {
        List<DBFieldCapability.DBColumn> cols = getColumns();
        // Only indexes of existing columns are accepted, e.g. 0 and 1 for a two-column field;
        // anything else throws IllegalArgumentException.
        if (colIndex < 0 || colIndex >= cols.size()) {
            throw new IllegalArgumentException("Invalid column index: " + colIndex);
        }
        DBFieldCapability.DBColumn col = cols.get(colIndex);
        col.handleUpdateColInfo(old, nue);
    }

    @Override
    public void removeField(List<OperationDefinition> ops, boolean deleteDatabaseArtifacts) {
        // When database artifacts are kept, only the delete-field operation is appended.
        if (deleteDatabaseArtifacts) {
            DBEntityAbstractImpl ety = getEntityImpl();
            final int tableIndex = getTableIndex();
            DBTableInfo ti = getEntityImpl().getTableInfos()[getTableIndex()];
            String[] cols = DifDaoUtils.columnNamesForField(this);
            TableSetInfo desc = ety.getTableSetInfo();
            // Drop operations are appended in column order, before the delete-field operation, and
            // pseudo columns are skipped because they have no physical column to drop.
            for (int i = 0; i < cols.length; ++i) {
                DBColInfo ci = ti.getColumn(cols[i]);
                if(ci.getImplementationType() != DBColInfo.ImplementationType.PSEUDO_COLUMN) {
                    ops.add(OperationDefinitionFactory.dropColumn(desc, tableIndex, ci));
                }
            }
        }
        // The field's current bean is passed, so the delete records the field as it is just before
        // removal; the caller applies the list.
        ops.add(OperationDefinitionFactory.deleteField(
                getEntityImpl().getSchema().getId(),
                getEntityImpl().getId(),
                getXmlBean()));
    }
}
