/*
 * Holds and validates the user's choices for a new database-backed field before it is created: the
 * default value, the required setting, and one column with its name and native type. Changes to
 * the column raise property events that, through a weakly held listener, rerun the outer
 * updateStatus. That method checks the superclass state, then each column, then the default value,
 * and then whether a required field without a default can be added. That last case may start a
 * background row query whose result is cached and reported through an optional callback.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.item.newtype.AbstractNTOImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.google.common.base.Optional;
import com.im.commons.Callback;
import com.im.commons.Pair;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DefaultValue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

public abstract class DBNewFieldNTO extends DBAbstractFieldNTO
        implements DFNewTypeWellKnownOptions.NewDBField {

    private static final Logger LOG = Logger.getLogger(DBNewFieldNTO.class.getName());
    /**
     * Property names for the change events fired by setDefaultValue and setRequired.
     */
    public static final String PROP_DEFAULT_VALUE = "defaultValue";
    public static final String PROP_REQUIRED      = "required";

    private DefaultValue defaultValue;
    private DFField.Required     required;

    /**
     * Created with one element in the constructor; setColumnBaseName and setNativeTypes work only
     * on that first element.
     */
    private final DBColumnInfoImpl[] columnInfos;

    /**
     * Shared with every column; setColumnNamesValidator replaces it in all of them.
     */
    private DBNameUtils.Validator colNamesValidator;
    /**
     * Strong reference to the listener that is registered weakly on the column; without this field
     * the listener could be garbage collected and column edits would stop revalidating these
     * options.
     */
    private final PropertyChangeListener colInfoPcl;

    /**
     * Cached result of the background row query: null means not yet checked, true means rows were
     * found, false means none.
     */
    private Boolean nullCheckValueControlState = null;


    protected DBNewFieldNTO(DBFieldsContainer fieldsContainer, String name, String URI) {
        super(fieldsContainer, name, URI);
        // Set before the column is built and before setColumnBaseName, since both use it.
        colNamesValidator = entity.createColumnNameValidator();
        DBDatabaseInfo typrov = entity.getSchemaImpl().getDBInfo();
        DBColumnInfoImpl col = new DBColumnInfoImpl(colNamesValidator, typrov);
        columnInfos = new DBColumnInfoImpl[] { col };
        // Any earlier call made while the superclass constructor ran found columnInfos still null
        // and did nothing, so the column name is set here.
        setColumnBaseName(getNewDFItemName());
        required = getDefaultRequired();
        // Starts with no default, sized to the column count.
        defaultValue = DefaultValue.createNull(columnInfos.length);
        colInfoPcl = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        updateStatus();
                    }
                };
        // Any column property change reruns the full validation of these options.
        col.addPropertyChangeListener(WeakListeners.propertyChange(colInfoPcl, col));
    }

            /**
             * Called from DBNewFieldAbstractNT.create with a validator freshly created by the
             * entity, before the operations are built; each column rechecks its name and
             * normalizes it if the new validator rejects it.
             */
            final void setColumnNamesValidator(DBNameUtils.Validator colNamesValidator) {
        this.colNamesValidator = colNamesValidator;
        for (DBColumnInfoImpl col : columnInfos) {
            col.setColumnNamesValidator(colNamesValidator);
        }
    }

    /**
     * Offers the given types to the only column and selects the first; an empty array throws
     * ArrayIndexOutOfBoundsException. The outer status is then rechecked.
     */
    public final void setNativeTypes( DBDatabaseInfo.NativeType[] nativeTypes ) {
        DBColumnInfoImpl col = columnInfos[0];
        col.setAllNativeTypeDefinitions(nativeTypes);
        col.setNativeTypeDefinition(nativeTypes[0]);
        updateStatus();
    }

    /**
     * Returns a new array on each call, so callers may change it without affecting later results.
     */
    public DFField.Required[] getDefaultAvailableRequired() {
        return new DFField.Required[]{
                    DFField.Required.FALSE, DFField.Required.TRUE,
                    DFField.Required.AUTO
                };
    }

    /**
     * The constructor reads this for the initial required setting, so a subclass override changes
     * that starting value.
     */
    public DFField.Required getDefaultRequired() {
        return DFField.Required.FALSE;
    }

    /**
     * Sets the valid state and error message of this object and, when a callback is given, reports
     * the outcome to it. Checks stop at the first failure; when the superclass already marked the
     * options invalid, nothing more is checked, but the callback still receives the current state.
     */
    private void validateLocally(Optional<Callback<Pair<Boolean, String>>> callback) {
        boolean synchronousValidation = true;
        try {
        if (!isValid()) {
            return;
        }

            // Each column recomputes its own state first, so a column's error message becomes the
            // error message of these options.
            for (DBColumnInfoImpl dbcii : columnInfos) {
            dbcii.updateStatus();
            if (!dbcii.isValid()) {
                setValid(false);
                setErrorMessage(dbcii.getErrorMessage());
                return;
            }
        }

        // A default whose converted value is non-null must be accepted by the field's convertor; a
        // null default or a null converted value skips this check.
        if (!defaultValue.isNull() && (defaultValue.getConvertedValue() != null)
                && !getConvertor().checkDataAcceptance(defaultValue.getConvertedValue(), null)) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBNewFieldNTO.class, "MSG_invDefValue"));
            return;
        }

        // With a default set, or required other than TRUE, the outcome stays as the superclass and
        // the checks above left it.
        if (defaultValue.isNull() && (required == DFField.Required.TRUE)) {
            DBDatabaseInfo dbInfo = entity.getSchemaImpl().getDBInfo();
            if (dbInfo.requiresNotNullDefault()) {
                setValid(false);
                setErrorMessage(NbBundle.getMessage(DBNewFieldNTO.class,
                        "MSG_defaultValueRequired"));
                return;
            }
            // the query may take long, so it runs on a separate thread
            // and the result is reported through the callback
            if (getNullCheckValueControlState() == null) {
                // Marked invalid until the background result arrives; the runner then sets the
                // state and the cache itself and calls the callback, so the finally block must not
                // report as well.
                setValid(false);
                synchronousValidation = false;
                new ContainsNullValuesValidator(false, callback).start();
                return;
            }
            // Later validations reuse the cached query result instead of querying again; true
            // keeps the field invalid.
            if (getNullCheckValueControlState()) {
                setValid(false);
                setErrorMessage(NbBundle.getMessage(DBNewFieldNTO.class,
                        "MSG_valueRequiredNullValues"));
                return;
            }
            setValid(true);
        }
        } finally {
            // Synchronous outcomes, including every early return, are reported here.
            if (synchronousValidation && callback.isPresent()) {
                callback.get().apply(Pair.of(isValid(), getErrorMessage()));
            }
        }
    }
    
    
    /**
     * Revalidates without a listener for the result; if a background query starts, only the state
     * changes when it ends.
     */
    @Override
    protected void updateStatus() {
        super.updateStatus();
        validateLocally(Optional.<Callback<Pair<Boolean, String>>>absent());
    }
    
    
    /**
     * Same as updateStatus, but the result reaches the callback either right away or when the
     * background query ends.
     */
    protected final void updateStatus(Callback<Pair<Boolean, String>> callback) {
        super.updateStatus();
        validateLocally(Optional.of(callback));
    }
    


    //
    // Options methods and properties
    //
    public final void setColumnBaseName(String name) {
        if (columnInfos == null) { // called from super constructor
            return;
        }
        // Only one column is supported; the name passes through the validator's normalization
        // before it is stored.
        if (columnInfos.length == 1) {
            columnInfos[0].setColumnName(colNamesValidator.normalizeName(name));
        } else {
            throw new IllegalStateException("not implemented");
        }
    }

    public final DefaultValue getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets default value for the new Field.
     * @param defaultValue the new default value
     */
    public final void setDefaultValue(DefaultValue defaultValue) {
        // A null argument stands for no default value. Returns early on equal values, so no
        // event fires and no revalidation runs.
        if (defaultValue == null) {
            defaultValue = DefaultValue.createNull(columnInfos.length);
        }
        if (defaultValue.equals(this.defaultValue)) {
            return;
        }
        Object oldDefaultValue = this.defaultValue;
        this.defaultValue = defaultValue;
        // The event fires before revalidation, so listeners see the new value while the valid
        // state and error message still reflect the old one.
        firePropertyChange(PROP_DEFAULT_VALUE, oldDefaultValue, defaultValue);
        updateStatus();
    }

    /**
     * This method is deprecated. DFFieldPickListCapability
     * should be used for such information.
     *
     * @return always false.
     */
    @Deprecated
    public final boolean isDisctinctValues() {
        LOG.log(Level.INFO, "isDisctinctValuesEnabled has been deprecated. Use DFFieldPickListCapability instead.");
        return false;
    }

    /**
     * This method is deprecated and does nothing. DFFieldPickListCapability
     * should be used for such information.
     *
     * @param distinctValues ignored.
     */
    @Deprecated
    public final void setDisctinctValues(boolean distinctValues) {
        LOG.log(Level.INFO, "setDisctinctValues has been deprecated. Use DFFieldPickListCapability instead.");
    }

    public final DFField.Required getRequired() {
        return required;
    }

    /**
     * @param required Default is <CODE>Required.FALSE</CODE>.
     * @see #getDefaultRequired()
     * @see #getDefaultAvailableRequired()
     */
    public final void setRequired(DFField.Required required) {
        // Unlike setDefaultValue, null is ignored rather than mapped to a value; an equal value
        // also fires nothing and skips revalidation.
        if (required == null) {
            return;
        }
        if (required.equals(this.required)) {
            return;
        }
        DFField.Required oldRequired = this.required;
        this.required = required;
        firePropertyChange(PROP_REQUIRED, oldRequired, required);
        updateStatus();
    }

    //
    // Cooperative methods
    //
    public final DFNewTypeWellKnownOptions.DBColumnInfo[] getColumns() {
        // Returns the internal array itself, so replacing its elements changes these options.
        return columnInfos;
    }

    //
    // Item overrides
    //
    @Override
    protected final void notifyNewDFItemNameChanged(String oldName, String newName) {
        // Keeps the column name following the item name, normalized by the current validator.
        setColumnBaseName(newName);
    }

    /**
     * Describes one database column of the new field: its name and a native type chosen from an
     * allowed list. Every change recomputes this object's own valid state and error message before
     * firing its property event, which the outer options listen to.
     */
    public static class DBColumnInfoImpl extends AbstractNTOImpl
            implements DFNewTypeWellKnownOptions.DBColumnInfo {

        public static final String PROP_ALL_NATIVE_TYPE_DEFINITIONS = "allNativeTypeDefinitions";

        private String dbColumnName = "";

        private DBDatabaseInfo.NativeType nativeTypeDefinition = null;
        private DBDatabaseInfo.NativeType[] allNativeTypeDefinitions
                = new DBDatabaseInfo.NativeType[0];
        private final DBDatabaseInfo.ResizingSupported resizingSupported
                = DBDatabaseInfo.ResizingSupported.NOT_ALLOWED;

        private DBNameUtils.Validator validator;
        private final DBDatabaseInfo typesProvider;

        public DBColumnInfoImpl(DBNameUtils.Validator validator,
                                DBDatabaseInfo typesProvider) {
            this.validator = validator;
            this.typesProvider = typesProvider;
        }

        /**
         * Rechecks the current name with the new validator; if the name is rejected, it is
         * replaced by its normalized form, which revalidates and fires a columnName event.
         */
        final void setColumnNamesValidator(DBNameUtils.Validator validator) {
            this.validator = validator;
            String msg = validator.validate(dbColumnName);
            if (msg != null) { //error
                setColumnName(validator.normalizeName(dbColumnName));
            }
        }

        public final String getColumnName() {
            return dbColumnName;
        }

        public final void setColumnName(String colName) {
            // The comparison ignores case, so a rename that changes only case does nothing:
            // changing NAME to name keeps NAME. A null name throws NullPointerException.
            if (colName.equalsIgnoreCase(dbColumnName)) {
                return;
            }
            String oldColName = dbColumnName;
            dbColumnName = colName;
            // Status is updated before the event, so listeners read the new state.
            updateStatus();
            firePropertyChange("columnName", oldColName, dbColumnName);
        }

        /**
         * The array must not be empty; its first element becomes the selected type, which fires
         * its own event before the list event.
         */
        public final void setAllNativeTypeDefinitions(
                DBDatabaseInfo.NativeType[] allNativeTypeDefinitions) {
            DBDatabaseInfo.NativeType[] old = this.allNativeTypeDefinitions;
            this.allNativeTypeDefinitions = allNativeTypeDefinitions;
            setNativeTypeDefinition(allNativeTypeDefinitions[0]);
            firePropertyChange(PROP_ALL_NATIVE_TYPE_DEFINITIONS,
                               old,
                               allNativeTypeDefinitions);
        }

        public final DBDatabaseInfo.NativeType[] getAllNativeTypeDefinitions() {
            return allNativeTypeDefinitions;
        }

        public final DBDatabaseInfo.NativeType getNativeTypeDefinition() {
            return nativeTypeDefinition;
        }

        public final void setNativeTypeDefinition(DBDatabaseInfo.NativeType nativeTypeDefinition) {
            // A null argument throws NullPointerException; an equal type causes no event and no
            // revalidation.
            if (nativeTypeDefinition.equals(this.nativeTypeDefinition)) {
                return;
            }
            DBDatabaseInfo.NativeType oldType = this.nativeTypeDefinition;
            this.nativeTypeDefinition = nativeTypeDefinition;
            updateStatus();
            firePropertyChange("nativeTypeDefinition",
                               oldType,
                               nativeTypeDefinition);
        }

        /**
         * Builds a type through the database info given at construction; the type is neither
         * selected nor added to the allowed list.
         */
        public final DBDatabaseInfo.NativeType createNativeTypeDefinition(
                int columnType, String qualifier, int length, int scale) {
            return typesProvider.nativeType(columnType, qualifier, length, scale);
        }

        /**
         * Checks in order: the name, then that a type is selected and the list is non-empty, then
         * that the selected column type appears in the list, then the length and scale bounds. The
         * first failure sets the message and stops.
         */
        private void updateStatus() {
            String msg = validator.validate(dbColumnName);
            if (msg != null) {
                setValid(false);
                setErrorMessage(msg);
                return;
            }
            DBDatabaseInfo.NativeType ntd = nativeTypeDefinition;
            if (ntd == null || allNativeTypeDefinitions == null
                    || allNativeTypeDefinitions.length == 0) {
                setValid(false);
                setErrorMessage(
                        NbBundle.getMessage(DBNewFieldNTO.class, "MSG_ColumnTypeNotSet"));
                return;
            }
            boolean ntdAllowed = false;
            for (DBDatabaseInfo.NativeType antd : allNativeTypeDefinitions) {
                // Only column types are compared, so a selected type with a different length or
                // scale still matches a listed entry.
                if (antd.getColumnType() == (ntd.getColumnType())) {
                    ntdAllowed = true;
                    break;
                }
            }
            if (!ntdAllowed) {
                setValid(false);
                setErrorMessage(
                        NbBundle.getMessage(DBNewFieldNTO.class,
                        "MSG_ColumnTypeNotAllowed",
                        ntd.columnDefinition()));
                return;
            }
            boolean valid;
            // Length is checked only when isLengthSpecified returns false, and scale likewise only
            // when isScaleSpecified returns false.
            if (!ntd.isLengthSpecified()) {
                valid = checkRange(ntd.getLength(),
                                   ntd.getMinAllowedLength(),
                                   ntd.getMaxAllowedLength(),
                                   "MSG_LengthOutOfRange");
                if (!valid) {
                    return;
                }
            }
            if (!ntd.isScaleSpecified()) {
                valid = checkRange(ntd.getScale(),
                                   ntd.getMinAllowedScale(),
                                   ntd.getMaxAllowedScale(),
                                   "MSG_ScaleOutOfRange");
                if (!valid) {
                    return;
                }
            }
            setValid(true);
            setErrorMessage(null);
        }

        /**
         * A null bound is open. With min 1 and max 38, value 38 passes, while value 40 fails and
         * sets the message for errMsgKey with min and max as its arguments; with both bounds null,
         * every value passes.
         */
        private boolean checkRange(int value, Integer min, Integer max, String errMsgKey) {
            if (((min == null) || (value >= min))
                     && ((max == null) || (value <= max))) {//no error
                return true;
            }
            setValid(false);
            setErrorMessage(
                    NbBundle.getMessage(DBNewFieldNTO.class, errMsgKey, new Object[]{min, max}));
            return false;
        }
    }

    private Boolean getNullCheckValueControlState() {
        return nullCheckValueControlState;
    }

    private void setNullCheckValueControlState(Boolean nullCheckValueControlState) {
        this.nullCheckValueControlState = nullCheckValueControlState;
    }

    /**
     * Runs the row query in the background runner, stores the result in the cache and valid state
     * of the outer options, and reports it to the callback.
     */
    private class ContainsNullValuesValidator extends UIBackgroundRunnerRO {
        private final Optional<Callback<Pair<Boolean, String>>> callback;

        public ContainsNullValuesValidator(boolean isCancelable,
                Optional<Callback<Pair<Boolean, String>>> callback) {
            super(NbBundle.getMessage(DBNewFieldNTO.class, "MSG_requiredValueNullQuery"),
                    isCancelable);
            this.callback = callback;
        }

        @Override
        public void phase1InRequestProcessor() {
            // Starts invalid so that a query which throws still reports false.
            boolean valid = false;
            String errorMessage = null;
            try {
                // Selects the ids of rows whose id field is not null, so any such row counts.
                DFTermExpression nullRecordQuery
                        = DFTermsFactory.createFieldOperatorValueExpr(Operators.NOT_NULL,
                                                                      entity.getIdField(),
                                                                      null);
                List<? extends Comparable<?>> nullValueRecords
                        = entity.getSchema().getDataProvider()
                        .getEntityDataProvider(entity).
                        queryForIds(nullRecordQuery, null, getEnvironment());
                if (nullValueRecords.size() > 0) {
                    // existing rows would get null values in the new column
                    valid = false;
                    errorMessage = NbBundle.getMessage(DBNewFieldNTO.class,
                            "MSG_valueRequiredNullValues");
                    // Caching the result lets later validations skip the query.
                    setNullCheckValueControlState(true);
                } else {
                    valid = true;
                    setNullCheckValueControlState(false);
                }
                setValid(valid);
                setErrorMessage(errorMessage);
            } catch (RuntimeException ex) {
                // The callback receives the exception message, and the exception still propagates
                // to the runner.
                errorMessage = ex.getMessage();
                throw ex;
            } finally {
                if (callback.isPresent()) {
                    callback.get().apply(Pair.of(valid, errorMessage));
                }
            }
        }
    }

    /**
     * Returns null, not an empty map.
     */
    public Map<String, String> getXAttributes() {
        return null;
    }

}
