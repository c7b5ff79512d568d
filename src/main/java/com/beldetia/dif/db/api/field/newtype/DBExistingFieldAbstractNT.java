package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * New type that creates a field over an existing database column.
 */
@SuppressWarnings(value = {"rawtypes, unchecked"})
public abstract class DBExistingFieldAbstractNT<T extends AbstractFieldInfo<T>> extends DBAbstractFieldNT<T> {

    public DBExistingFieldAbstractNT(DBFieldsContainer dBFieldsContainer, String fieldType, String[] colTypes) {
        super(dBFieldsContainer, fieldType, colTypes);
    }

    public final Collection<DFField> create(DFEnvironmentRW env) {

        // Throws IllegalStateException if the options are invalid, before any operation is built
        // or applied.
        creationParamsTest(env);
        DBLockingUtilities.testDDLLock(getEntityImpl(), env);

        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
        // The subclass appends its operations to ops and returns the key under which
        // applyOperations reports the created item.
        String id = createOperations(ops);
        Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, env);
        DFField fld = (DFField) instances.get(id);
        return Collections.singletonList(fld);
    }

    /**
     * Adds the operations required to create this field to ops.
     *
     * @return the ID of the created field among the operation results.
     */
    protected abstract String createOperations(List<OperationDefinition> ops);

    @Override
    public final boolean isForAddingExistingItem() {
        // Final: every subclass of this type adds a field over an existing column, not a new one.
        return true;
    }
}
