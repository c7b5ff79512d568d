/*
 * Base for field new types that map onto database columns: it keeps the column types given at
 * construction for subclasses and adds DBFieldCapability to the inherited capability list.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.List;

/**
 * Field new type backed by database columns of the given types.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
abstract class DBAbstractFieldNT<T extends AbstractFieldInfo<T>> extends AbstractFieldNT<T> {

    private final String[] columnTypes;

    /**
     * Creates a new instance of DBAbstractFieldNT
     */
    public DBAbstractFieldNT(DBFieldsContainer dBFieldsContainer, String type, String[] columnTypes) {
        super(dBFieldsContainer, type);
        this.columnTypes = columnTypes;
    }

    protected final String[] getColumnTypes() {
        return columnTypes;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // The superclass builds a fresh list on each call, so adding to it here changes no shared
        // state.
        List<Class> list = super.getCapabilityTypes();
        list.add(DBFieldCapability.class);
        return list;
    }
}
