package com.im.df.api.ddl;

/**
 * An item that holds scripts: a schema or a data tree.
 */
public interface DFScriptParent extends DFItem {

    /**
     * Lets DFSchemas.find resolve a script to its schema through this parent.
     */
    DFSchema getSchema();

    DFContainer<DFScript> getScripts();
}
