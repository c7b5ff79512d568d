package com.im.df.api.ddl;

/**
 * An entity: the rows of a table (or of a virtual source) with its fields and lists of ids.
 */
public interface DFEntity extends DFItem {

    /**
     * Narrowed to the entity's own handle type.
     */
    @Override
    Handle<DFEntity> getHandle();

    DFSchema getSchema();

    DFContainer<DFField> getFields();

    DFContainer<DFList> getLists();

    /** The field holding the row ids. */
    DFField getIdField();
}
