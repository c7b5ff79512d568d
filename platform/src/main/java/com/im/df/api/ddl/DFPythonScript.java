package com.im.df.api.ddl;

/**
 * A python script of a data tree.
 */
public interface DFPythonScript extends DFItem {

    /**
     * DFSchemas.find reaches the script's schema through this tree.
     */
    DFDataTree getDataTree();
}
