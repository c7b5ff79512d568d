package com.im.df.api.ddl;

/**
 * Helpers for {@link DFSchema}s.
 */
public final class DFSchemas {

    private DFSchemas() {
    }

    /**
     * The schema the item belongs to (the item itself for a schema), or null for an item kept
     * outside a schema.
     */
    public static DFSchema find(DFItem item) {
        // Checked type by type; a null item matches none of them and gives null.
        if (item instanceof DFSchema) {
            return (DFSchema) item;
        } else if (item instanceof DFEntity) {
            return ((DFEntity) item).getSchema();
        } else if (item instanceof DFField) {
            // Fields, lists, queries, views and scripts hold no schema of their own; they reach it
            // through their entity, tree or parent.
            return ((DFField) item).getEntity().getSchema();
        } else if (item instanceof DFRelationship) {
            return ((DFRelationship) item).getSchema();
        } else if (item instanceof DFDataTree) {
            return ((DFDataTree) item).getSchema();
        } else if (item instanceof DFList) {
            return ((DFList) item).getEntity().getSchema();
        } else if (item instanceof DFQuery) {
            return ((DFQuery) item).getDataTree().getSchema();
        } else if (item instanceof DFView) {
            return ((DFView) item).getDataTree().getSchema();
        } else if (item instanceof DFPythonScript) {
            return ((DFPythonScript) item).getDataTree().getSchema();
        } else if (item instanceof DFExportTemplate) {
            return ((DFExportTemplate) item).getDataTree().getSchema();
        } else if (item instanceof DFScript) {
            // A script's parent is a schema or a data tree, and both answer getSchema.
            return ((DFScript) item).getParent().getSchema();
        }
        return null;
    }

    /**
     * Whether the schema is the product's sample project. No sample project ships here: always
     * false, so the licence checks it guards stay in force.
     */
    public static boolean isSampleProject(DFSchema schema) {
        return false;
    }
}
