/*
 * Creates data trees in the schema. createOptions supplies the Options the user fills in,
 * createInfo turns them into a DataTreeInfo with no child vertices, and applyChangeToModel builds
 * a DataTreeImpl from such an info. Building walks the info's vertex tree recursively and adds one
 * edge per child along its relationship. It then sets the extended attributes and registers the
 * tree in the container. The tree also receives the sorts the current user saved for it, read from
 * the user inventory and keyed by entity id.
 */
package com.beldetia.dif.db.api.datatree;

import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.item.newtype.StoredItemNT;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeSortInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.SortInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * The new type of a data tree on a root entity; it also builds the stored data trees with their
 * vertices and the user's saved sort order.
 */
public final class DataTreeNT extends StoredItemNT<DFDataTree, DataTreeInfo, DataTreeNT.Options> {

    /**
     * Type id written into every DataTreeInfo this class creates.
     */
    public static final String TYPE = "IJC_Default_Implementation_v1_DataTree";

    private final DataTreesContainer container;

    public DataTreeNT(DataTreesContainer container) {
        super(container.getSchemaImpl(), TYPE, ModelChangeDescription.PhysicalType.DATA_TREE);
        this.container = container;
    }

    @Override
    protected Options createOptions() {
        return new Options(container);
    }

    @Override
    protected DFItem getParent() {
        return getSchemaImpl();
    }

    @Override
    protected DataTreeInfo createInfo(String id, Options options) {
        // A new tree has only its root, given by the root entity's id, so the child list is empty.
        return new DataTreeInfo(id, options.getNewDFItemName(), TYPE, options.getRootEntity().getId(),
                Collections.<DataTreeInfo.ChildVertexDTO>emptyList(), options.getDescription(), null);
    }

    @Override
    public DFDataTree applyChangeToModel(DataTreeInfo info, DFEnvironmentRW env) {
        // The root entity is looked up by id among the schema's entities. The saved sorts can be
        // read before the tree exists because they are keyed by the info's id.
        DataTreeImpl dataTree = (DataTreeImpl) DataTreeImpl.create(info.getId(), info.getName(), info.getDescription(),
                getSchemaImpl().getEntities().findItemById(info.getRootEntityId()), savedSorts(info.getId()));
        // The recursion starts at the root vertex. The cast assumes the tree's vertices are
        // DataTreeImpl.V.
        addVertices((DataTreeImpl.V) dataTree.getRootVertex(), info.getChildren(), env);
        dataTree.initXAttributes(InfoUtils.propsToMap(info.getXAttributes()));
        // Registered only after its vertices and extended attributes are in place.
        container.registerItem(dataTree, true, env);
        return dataTree;
    }

    private void addVertices(DataTreeImpl.V vertex, List<DataTreeInfo.ChildVertexDTO> children, DFEnvironmentRW env) {
        for (DataTreeInfo.ChildVertexDTO child : children) {
            DFRelationship rel = getSchemaImpl().getRelationships().findItemById(child.getRelationshipId());
            // The relationship is oriented so that it starts at this vertex's entity. The new
            // edge's destination then receives the child's own children, so the build is depth
            // first. Example: root A with child A–B, which has child B–C, adds edge A→B and then,
            // from the B vertex, B→C.
            DFDataTree.Edge edge = vertex.addEdgeInternal(DIFUtilities.findDirectionFromOrigin(rel, vertex.getEntity()), false, env);
            addVertices((DataTreeImpl.V) edge.getDestination(), child.getChildren(), env);
        }
    }

    /** The sort order the user saved for the data tree's entities, by entity id. */
    private Map<String, SortDirective> savedSorts(String dataTreeId) {
        Map<String, SortDirective> sorts = new HashMap<>();
        // Reads the persisted sort XML for this tree from the item inventory, keyed by schema id,
        // tree id, user name and the DATATREE_PERSISTED_SORT kind. A null result means nothing was
        // saved and leaves the map empty.
        String xml = IjcSchemaDaoFactory.getInstance().createIjcItemInventoryDao(
                getSchemaImpl().getDBSchemaManager().getDatabasePlatform()).getUserInventory(
                getSchemaImpl().getId(), dataTreeId, getSchemaImpl().getUsername(), "DATATREE_PERSISTED_SORT");
        if (xml != null) {
            for (SortInfo sortInfo : InfoUtils.unmarshall(xml, DataTreeSortInfo.class).getSortInfos()) {
                DFEntity entity = getSchemaImpl().getEntities().findItemById(sortInfo.getEntityId());
                List<SortDirective.Item> items = new ArrayList<>();
                for (Pair<String, Boolean> flag : sortInfo.getFieldFlags()) {
                    // A field id that no longer resolves is skipped, and so is every field of an
                    // entity that no longer resolves. A stale saved sort therefore yields a
                    // shorter or empty directive instead of failing.
                    DFField field = entity == null ? null : entity.getFields().findItemById(flag.first);
                    if (field != null) {
                        // The pair's boolean is passed to the item as it was saved.
                        items.add(new SortDirective.Item(field, flag.second));
                    }
                }
                // An entry is put even when no field survived. A later entry for the same entity
                // id replaces an earlier one.
                sorts.put(sortInfo.getEntityId(), new SortDirective(items));
            }
        }
        return sorts;
    }

    /** Options of a new data tree: its name and root entity. */
    public static final class Options extends SingleDFItemNTO<DFDataTree> {

        /**
         * Null until the user picks one, which keeps the options invalid.
         */
        private DFEntity rootEntity;

        Options(DataTreesContainer container) {
            super(container, DBNameUtils.VType.DATATREE, NbBundle.getMessage(DataTreeNT.class, "DataTreeNT.defaultName"));
        }

        public DFEntity getRootEntity() {
            return rootEntity;
        }

        public void setRootEntity(DFEntity rootEntity) {
            this.rootEntity = rootEntity;
            // Re-validates at once so that the status follows the choice.
            updateStatus();
        }

        @Override
        protected void updateStatus() {
            super.updateStatus();
            // Base checks run first. The missing root is reported only when they passed, so an
            // earlier error message is not overwritten.
            if (isValid() && rootEntity == null) {
                setValid(false);
                setErrorMessage(NbBundle.getMessage(DataTreeNT.class, "DataTreeNT.noRoot"));
            }
        }
    }
}
