package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DerivedNames;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Options for creating a field over an existing database column.
 */
@SuppressWarnings({"rawtypes"})
public class DBExistingFieldNTO extends DBAbstractFieldNTO implements DFNewTypeWellKnownOptions.ExistingDBField {

    // The field maps onto exactly one column. columnNames must always hold this many entries.
    protected static final int EXPECTED_COLUMNS_COUNT = 1;
    private static final Logger LOG = Logger.getLogger(DBExistingFieldNTO.class.getName());
    // /////////////////////////////////////////////////////////////////////
    // validating state
    // /////////////////////////////////////////////////////////////////////
    protected DBNameUtils.Validator columnNameValidator;
    protected String[] columnTypes;
    protected String[] columnNames;
    private DBTableInfo tableInfo;
    private DFField.Required required = DFField.Required.FALSE;
    // Stays empty until getTableInfo runs; it is replaced with an unmodifiable case-insensitive
    // set.
    protected Set<String> compatibleColumns = Collections.emptySet(); // columns fit for this type.
    protected Set<String> claimedColumns = Collections.emptySet(); // already used columns.
    protected boolean noColumnsLeft;
    // /////////////////////////////////////////////////////////////////////
    private boolean fixedColumn;

    public static DBExistingFieldNTO create(DBFieldsContainer fieldsContainer, String defaultName, String type, String[] columnTypes) {
        DBExistingFieldNTO nto = new DBExistingFieldNTO(fieldsContainer, defaultName, type, columnTypes);
        // init runs only after the constructor, so subclass fields are set before the first
        // updateStatus.
        nto.init();
        return nto;
    }

    /**
     * Creates a new instance of DBExistingFieldNTO
     */
    protected DBExistingFieldNTO(DBFieldsContainer fieldsContainer, String defaultName, String type, String[] columnTypes) {
        super(fieldsContainer, defaultName, type);
        this.columnTypes = columnTypes;
        // Starts as a single empty name until a column is chosen.
        columnNames = new String[EXPECTED_COLUMNS_COUNT];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = "";
        }
    }

    @Override
    protected final void init() {
        super.init();
        // updateStatus loads the table info only when the superclass state is valid. This call
        // makes sure the column sets are filled either way.
        getTableInfo();
    }

    public final Set<String> getClaimedColumnNames() {
        return claimedColumns;
    }

    /**
     * Does this new type accept the column
     */
    public boolean acceptsColumn(DBColInfo ci) {
        // Any score above zero counts as accepted. A one-element array takes the single-column
        // scoring path.
        return supportsColumn(new DBColInfo[]{ci}) > 0f;
    }

    private boolean isChemicalTermsColumn(DBColInfo ci) {
        TableSetInfo desc = entity.getTableSetInfo();
        // Only JChem table sets carry chemical terms definitions, so columns of other table sets
        // never match here. The name lookup is a plain map key match.
        if (desc instanceof AbstractJChemTableSetInfo) {
            AbstractJChemTableSetInfo jdesc = (AbstractJChemTableSetInfo) desc;
            if (jdesc.getChemicalTermsDefinitions().containsKey(ci.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    public float supportsColumn(DBColInfo cols[]) {
        float score = 0f;

        // Try to match a single field (overriding subclasses will do otherwise)
        if (cols.length == 1) {
            DBColInfo ci = cols[0];
            if (isChemicalTermsColumn(ci)) {
                // chemical terms columns are not offered
                return 0f;
            }
            String nti = getNTType();
            score = NTUtils.getPriorityForColumn(this, ci);
            LOG.log(Level.FINEST, "Score for column {0} to support new type {1} is {2}",
                    new Object[]{ci.getColumnDefinition(), nti, score});
        }

        return score;
    }

    public DBTableInfo getTableInfo() {
        // Computed once and cached. Fields added to the entity later do not update the claimed or
        // compatible columns.
        if (tableInfo != null) {
            return tableInfo;
        }
        // Only the first table of the table set is considered.
        tableInfo = entity.getTableSetInfo().getTableInfos()[0];

        // Collect the columns already in use by fields
        Set<String> set = new CaseInsensitiveSet();
        List <DFField> flds = entity.getFields().getItems();
        for (DFField fld : flds) {
            DBFieldCapability dbfld = DIFUtilities.findCapability(fld, DBFieldCapability.class);
            // A field without DBFieldCapability has no columns and claims none.
            if (dbfld == null) {
                // API fields
                continue;
            }
            List<DBFieldCapability.DBColumn> fldCols = dbfld.getColumns();
            for (DBFieldCapability.DBColumn dbc : fldCols) {
                set.add(dbc.getColumnName());
            }
        }
        claimedColumns = Collections.unmodifiableSet(set);
        set = new CaseInsensitiveSet();
        for (DBColInfo col : tableInfo.getColumns()) {
            String colName = col.getColumnName();
            // Claimed columns are kept in the compatible set. They are rejected per name later, in
            // updateStatus.
            if (!acceptsColumn(col)) {
                continue;
            }
            set.add(colName);
        }
        // The validator knows every column of the table, has no length limit (Integer.MAX_VALUE)
        // and requires the name to exist.
        DBNameUtils.DefaultValidator v = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, DBNameUtils.getColumnNamesFor(tableInfo, null), Integer.MAX_VALUE);
        v.setMustExist(true);
        // calc if any left
        Collection test = new CaseInsensitiveSet(set);
        test.removeAll(claimedColumns);
        noColumnsLeft = test.isEmpty();

        columnNameValidator = v;
        compatibleColumns = Collections.unmodifiableSet(set);
        return tableInfo;
    }

    /**
     * @return A set of column names that contains all columns that are valid in this situation. Subsets of these column
     *         names are also valid (when the local columnNames of the type is validated and the selected columns are
     *         "compatible", via claimed columns.) as example: already used columns are not valid for more than one
     *         field.
     */
    public final Set<String> getCompatibleColumnNames() {
        return compatibleColumns;
    }

    @Override
    protected final void updateStatus() {
        // Superclass checks run first. A failure there is kept, and the column checks are skipped.
        super.updateStatus();

        if (!isValid()) {
            return;
        }

        // Makes sure the table info and the validator are initialized
        getTableInfo();

        if (columnNameValidator == null || columnNames == null) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingFieldNTO.class, "MSG_ExistingField_initialize")); //NOI18N
            return;
        }
        // The checks run in a fixed order, and the first failing check sets the error message.
        if (columnNames.length != EXPECTED_COLUMNS_COUNT) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingFieldNTO.class, "MSG_ExistingField_WrongColumnNamesCount")); //NOI18N
            return;
        }

        Set<String> columns = getCompatibleColumnNames();
        if (columns.isEmpty()) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingFieldNTO.class, "MSG_ExistingField_NoCompatibleColumn")); //NOI18N
            return;
        }

        // if no columnNames are left anymore, all columns are claimed and therefor invalid combination of attributes.
        if (noColumnsLeft) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingFieldNTO.class, "MSG_ExistingField_NoColumnLeft")); //NOI18N
            return;
        }

        String msg;
        // validate returns null for an acceptable name. Each name must also not be claimed by
        // another field.
        for (String colName : columnNames) {
            msg = columnNameValidator.validate(colName);
            if (msg != null) {
                setValid(false);
                setErrorMessage(msg);
                return;
            }
            // The claimed set is case-insensitive, so a differently cased name still counts as
            // used.
            if (claimedColumns.contains(colName)) {
                setValid(false);
                setErrorMessage(NbBundle.getMessage(DBExistingFieldNTO.class, "MSG_ExistingField_FieldColumnAlreadyUsed")); //NOI18N
                return;
            }
        }
    }

    public final int getColumnNamesCount() {
        return EXPECTED_COLUMNS_COUNT;
    }

    public final String[] getColumnNames() {
        return columnNames;
    }

    public final void setColumnNames(String[] columnNames) {
        // Only enforced when assertions are enabled.
        assert columnNames != null && columnNames.length == EXPECTED_COLUMNS_COUNT;
        this.columnNames = columnNames;
        DerivedNames dn = DerivedNames.getInstance(entity.getSchemaImpl());
        // The field name is derived from the chosen column before revalidation, so updateStatus
        // checks the new name as well.
        setNewDFItemNameSafe(dn.createFieldName(columnNames[0], entity));
        updateStatus();
    }

    public final DFField.Required[] getValidRequiredValues() {
        String[] columns = getColumnNames();
        // A pseudo column allows only AUTO, and this also sets required to AUTO as a side effect.
        if (columns.length == 1) {
            for (DBColInfo colInfo : getTableInfo().getColumns()) {
                if (colInfo.getColumnName().equalsIgnoreCase(columns[0])) {
                    if (colInfo.getImplementationType() == DBColInfo.ImplementationType.PSEUDO_COLUMN) {
                        required = DFField.Required.AUTO;
                        return new DFField.Required[]{DFField.Required.AUTO};
                    }
                }
            }
        }

        // Once required is AUTO, AUTO stays on offer alongside FALSE and TRUE.
        if (DFField.Required.AUTO == required) {
            return new DFField.Required[]{DFField.Required.AUTO, DFField.Required.FALSE, DFField.Required.TRUE};
        }
        return new DFField.Required[]{DFField.Required.FALSE, DFField.Required.TRUE};
    }

    public final void setRequired(DFField.Required required) {
        DFField.Required old = this.required;
        this.required = required;
        firePropertyChange("required", old, required);
    }

    @Deprecated
    public final boolean isDisctinctValues() {
        LOG.log(Level.INFO, "isDisctinctValuesEnabled has been deprecated. Use DFFieldPickListCapability instead.");
        return false;
    }

    @Deprecated
    public final void setDisctinctValues(boolean distinctValues) {
        LOG.log(Level.INFO, "setDisctinctValues has been deprecated. Use DFFieldPickListCapability instead.");
    }

    public final DFField.Required getRequired() {
        return required;
    }

    public final String getExtraOptionsText() {
        return "";
    }

    /**
     * Set whether the new field is fixed to the column selected.
     * @param fixed - true if the field will only become valid when
     * the selected column is assigned to the field.
     */
    public final void setFixedColumn(boolean fixed) {
        this.fixedColumn = fixed;
    }

    /**
     * Gets whether the selected column will be chosen for the field.
     * @return true if the field will only become valid when
     * the selected column is assigned to the field.
     */
    public final boolean isFixedColumn() {
        return fixedColumn;
    }
}
