package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * New type for {@code DBField}s.
 */
public abstract class DBNewFieldAbstractNT extends DBAbstractFieldNT<FieldInfo> {

    public DBNewFieldAbstractNT(DBFieldsContainer fieldsContainer, String name, String URI) {
        super(fieldsContainer, name, new String[]{URI});
    }

    /**
     * Runs the DDL checks first, then builds the operation list and applies it as one batch,
     * returning only the field whose operation ID the subclass reported.
     */
    public Collection<DFField> create(DFEnvironmentRW env) {
        creationParamsTest(env);
        DBLockingUtilities.testDDLLock(getEntityImpl(), env);

        DBNewFieldNTO opts = (DBNewFieldNTO) getOptions();
        // The validator is refreshed from the entity just before creation so column names are
        // checked against the current column set, not the one seen when the options were built.
        opts.setColumnNamesValidator( getEntityImpl().createColumnNameValidator() );

        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
        String id = createOperations(ops);
        Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, env);
        // The cast assumes the operation whose ID createOperations returned yields a DFField; if
        // that ID is absent from the map the returned list holds null.
        DFField fld = (DFField) instances.get(id);
        return Collections.singletonList(fld);
    }

// ---- abstract members ----------------------

    /**
     * Creates the definition represented by this {@code FieldType}.
     * @return the created and completely set {@code DFField}.
     */
    protected abstract DFField createField();

    /**
     * This method is used by subclasses for creating operations required to
     * create the corresponding {@link #createField() field} and returning the
     * ID of that operation.
     * @param ops operations list where the new operations has to be added.
     * @return the ID of the operation for creating the field.
     */
    protected abstract String createOperations(List<OperationDefinition> ops);

    @Override
    public final boolean isForAddingExistingItem() {
        return false;
    }
}
