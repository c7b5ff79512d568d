package com.im.df.api.ddl;

/**
 * A saved export template of a data tree.
 */
public interface DFExportTemplate extends DFItem {

    /**
     * The tree the template belongs to; DFSchemas.find reaches the schema through it.
     */
    DFDataTree getDataTree();
}
