/*
 * Base for fields that have no structure of their own in the database and exist only as query
 * results. create runs creationParamsTest, has the subclass fill an operation list and return the
 * new field's id, applies the whole list in one schema call, and wraps the field found under that
 * id in a single-element list.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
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
 *
 * Base implementation for for {@link com.im.df.api.ddl.DFField field}s which
 * doesn't have structure in DB, but they are only query results.
 */
public abstract class VirtualAbstractFieldNT<T extends AbstractFieldInfo<T>> extends AbstractFieldNT<T> {

    public VirtualAbstractFieldNT(DBFieldsContainer container, String type) {
        super(container, type);
    }

    @Override
    public Collection<DFField> create(DFEnvironmentRW env) {
        creationParamsTest(env);
        List<OperationDefinition> ops = new ArrayList<>();
        String id = createOperations(ops);
        Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, env);
        DFField fld = (DFField) instances.get(id);
        return Collections.singletonList(fld);
    }

    /**
     * Implementations append the operations and return the id under which applyOperations reports
     * the created field.
     */
    protected abstract String createOperations(List<OperationDefinition> operations);

}
