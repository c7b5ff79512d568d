/*
 * Holds a database schema's data trees by merging the container's own items with trees reported by
 * the schema's MetadataCapability, then hiding trees not named in the schema's FilterDataTree
 * entry. An empty filter set means no filtering. getItems, getAllItemIds and containsId apply the
 * filter, while getItemsWithFiltered and the find methods do not. When FilterDataTree reports a
 * change for this schema, the container refires a "dataTrees" change on the schema so listeners
 * reload the list.
 */
package com.beldetia.dif.db.api.datatree;

import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.internal.NewTypeProviders;
import com.beldetia.dif.db.spi.datatree.DataTreeNewTypeProvider;
import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.spi.friend.MetadataCapability;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.openide.util.WeakListeners;

/**
 * Container for DataTrees
 *
 */
public final class DataTreesContainer extends DFContainerAbstractImpl<DFDataTree> {

    private final DBSchemaImpl schemaImpl;

    /**
     * Kept in a field so the weak listener registered with FilterDataTree stays reachable as long
     * as this container does; without it the listener could be collected and updates would stop.
     */
    private PropertyChangeListener filterListener;

    private List<DFDataTree> getDataTreesFromMedata() {
        MetadataCapability capability = DIFUtilities.findCapability(schemaImpl, MetadataCapability.class);
        // A schema without MetadataCapability contributes no extra trees.
        return capability != null ? capability.getDataTrees() : ImmutableList.<DFDataTree>of();
    }

    public DataTreesContainer(DBSchemaImpl schemaImpl) {
        super(schemaImpl);
        this.schemaImpl = schemaImpl;

        filterListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Reacts only to DATA_TREES events whose new value is this schema's id, because
                // FilterDataTree serves all schemas.
                if (DataTreesContainer.this.filterListener == this
                        && FilterDataTree.DATA_TREES.equals(evt.getPropertyName())
                        && schemaImpl.getId().equals(evt.getNewValue())) {
                    // Null old and new values make PropertyChangeSupport always deliver the event,
                    // so it acts as a pure refresh signal.
                    schemaImpl.firePropertyChange("dataTrees", null, null);
                }
            }
        };

        FilterDataTree filter = FilterDataTree.getDefault();
        filter.addPropertyChangeListener(WeakListeners.propertyChange(filterListener, filter));
    }

    @Override
    public List<DFNewType<DFDataTree>> getNewTypes() {
        return NewTypeProviders.getNewTypes(DataTreeNewTypeProvider.class, this);
    }

    public DBSchemaImpl getSchemaImpl() {
        return schemaImpl;
    }

    @Override
    public void remove(DFDataTree dataTree, boolean destroyArtefacts, DFEnvironmentRW env) {
        if (!isDeleteAllowed(dataTree)) {
            throw new IllegalArgumentException("Deletion of data tree " + dataTree.getName() + " not permitted");
        }

        // Deletion goes through a schema operation built from the tree's XML bean, so the tree
        // must be a DataTreeImpl.
        schemaImpl.applyOperation(OperationDefinitionFactory.deleteDataTree(
                schemaImpl.getId(), ((DataTreeImpl)dataTree).getXmlBean()), env);
    }

    @Override
    public List<String> getAllItemIds() {
        // Copied because the filter set from FilterDataTree is unmodifiable and retainAll below
        // changes it.
        Set<String> ids = new HashSet<>(getFilter());

        List<String> allItemIds = super.getAllItemIds();
        List<DFDataTree> dataTreesFromMedata = getDataTreesFromMedata();
        if (!dataTreesFromMedata.isEmpty()) {
            ImmutableList.Builder<String> idsBuilder = ImmutableList.builder();
            idsBuilder.addAll(allItemIds);
            dataTreesFromMedata.forEach(dataTree -> {
                idsBuilder.add(dataTree.getId());
            });

            allItemIds = idsBuilder.build();
        }

        if(ids.isEmpty()){
            return allItemIds;
        }

        // Example: filter {a, x}, container ids [a, b] and metadata ids [c] give {a}; x is dropped
        // as unknown, and the result order follows the hash set rather than the container.
        ids.retainAll(allItemIds);

        return new ArrayList<>(ids);
    }

    private Set<String> getFilter() {
        return FilterDataTree.getDefault().getFilter(schemaImpl.getId());
    }

    @Override
    public boolean containsId(String id) {
        Set<String> filter = getFilter();
        boolean contains = super.containsId(id) || getDataTreesFromMedata().stream().anyMatch(dfDataTree -> dfDataTree.getId().equals(id));

        // A non-empty filter also requires the id to be listed in it.
        return filter.isEmpty() ? contains : contains && filter.contains(id) ;
    }

    @Override
    public DFDataTree findItemById(String id) {
        // Metadata trees are searched only when the container itself has no match, and the filter
        // is not applied here.
        return findItem(super.findItemById(id), dfDataTree -> dfDataTree.getId().equals(id));
    }

    @Override
    public DFDataTree findItemByName(String name) {
        return findItem(super.findItemByName(name), dfDataTree -> dfDataTree.getName().equals(name));
    }

    @Override
    public List<DFDataTree> getItems() {
        Set<String> ids = getFilter();

        List<DFDataTree> items = getItemsWithFiltered();

        if(ids.isEmpty()){
            return items;
        }

        Set<String> idSet = new HashSet<>(ids);

        List<DFDataTree> filtered = new ArrayList<>();

        for (DFDataTree dataTree : items) {
            if(idSet.contains(dataTree.getId())){
                filtered.add(dataTree);
            }
        }

        return filtered;
    }

    @Override
    public String getItemsPropertyName() {
        return "dataTrees";
    }

    /**
     * Returns every tree, container items first and then metadata trees, ignoring the filter;
     * FilteredDataTreesCapabilityImpl uses it to see hidden trees.
     */
    List<DFDataTree> getItemsWithFiltered(){
        List<DFDataTree> items = super.getItems();

        List<DFDataTree> dataTreesFromMedata = getDataTreesFromMedata();
        if (!dataTreesFromMedata.isEmpty()) {
            items = ImmutableList.<DFDataTree>builder().addAll(items).addAll(dataTreesFromMedata).build();
        }

        return items;
    }

    private DFDataTree findItem(DFDataTree dataTree,  Predicate<DFDataTree> dfDataTreePredicate) {
        if (dataTree == null) {
            dataTree = getDataTreesFromMedata().stream().filter(dfDataTreePredicate).findFirst().orElse(null);
        }

        return dataTree;
    }
}
