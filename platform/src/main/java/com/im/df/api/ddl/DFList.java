package com.im.df.api.ddl;

/**
 * A saved list of ids of an entity's rows, taken from one of its fields.
 */
public interface DFList extends DFItem {

    @Override
    Handle<DFList> getHandle();

    /**
     * The entity whose rows the saved ids point to; DFSchemas.find goes through it.
     */
    DFEntity getEntity();

    DFField getField();
}
