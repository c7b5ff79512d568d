package com.im.df.api.ddl;

/**
 * A script of a schema or a data tree.
 */
public interface DFScript extends DFItem {

    /**
     * A schema or a data tree; DFSchemas.find goes through it to the schema.
     */
    DFScriptParent getParent();
}
