package com.beldetia.dif.db.api.item.newtype;

import com.beldetia.dif.db.api.DFNewTypeChangeProcessor;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Base of the new types of the items that the DDL service stores under a parent (data trees,
 * views, queries, lists, scripts): create stores the item's DTO, and the model change that
 * answers it builds the item through {@link #applyChangeToModel}.
 *
 * @param <T> the item
 * @param <I> its DTO
 * @param <O> its options
 */
public abstract class StoredItemNT<T extends DFItem, I extends ItemPersistentInfo, O extends SingleDFItemNTO<T>>
        implements DFNewType<T>, DFNewTypeChangeProcessor<T, I> {

    private final DBSchemaImpl schema;
    private final String type;
    private final ModelChangeDescription.PhysicalType physicalType;
    /**
     * Created on the first getOptions() call and reused afterwards. Access goes through the
     * synchronized getter.
     */
    private O options;

    protected StoredItemNT(DBSchemaImpl schema, String type, ModelChangeDescription.PhysicalType physicalType) {
        this.schema = schema;
        this.type = type;
        this.physicalType = physicalType;
    }

    protected final DBSchemaImpl getSchemaImpl() {
        return schema;
    }

    @Override
    public String getName() {
        // The type string also serves as the resource bundle key for the display name.
        return NbBundle.getMessage(StoredItemNT.class, type);
    }

    @Override
    public final String getType() {
        return type;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        return Collections.emptyList();
    }

    @Override
    public final synchronized O getOptions() {
        // All later create() calls share this single options instance, so values set on it stay in
        // place between calls.
        if (options == null) {
            options = createOptions();
        }
        return options;
    }

    @Override
    public final boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public final boolean isForAddingExistingItem() {
        return false;
    }

    protected abstract O createOptions();

    /** The item that the new one is stored under. */
    protected abstract DFItem getParent();

    /**
     * The builder with what every stored user item has: schema, id, type, name and description
     * from the options, the schema's user as owner, and the parent.
     */
    protected final <B extends AbstractItemInfo.AbstractBuilder<B>> B fill(B builder, String id, O options) {
        // getParent() is called on every fill and must return a non-null item.
        return builder.setSchemaId(schema.getId()).setId(id).setImplType(type).setName(options.getNewDFItemName())
                .setDescription(options.getDescription()).setOwner(schema.getUsername()).setParentId(getParent().getId());
    }

    /** The DTO of the new item with the given id, from the options. */
    protected abstract I createInfo(String id, O options);

    /**
     * User items need the user lock for adding new ones, data trees the schema's DDL lock; the
     * options must be valid.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<T> create(DFEnvironmentRW env) {
        if (physicalType == ModelChangeDescription.PhysicalType.DATA_TREE) {
            DBLockingUtilities.testDDLLock(schema, env);
        } else {
            DBLockingUtilities.testUserLockForAddingNew(schema, env);
        }
        O o = getOptions();
        // Invalid options throw before an ID is generated or any operation reaches the schema.
        if (!o.isValid()) {
            throw new IllegalStateException(o.getErrorMessage());
        }
        // The same GUID names the new DTO and then picks the built item out of the map returned by
        // applyOperation.
        String id = Utils.createGuid();
        Map<String, DFItem> instances = schema.applyOperation(OperationDefinitionFactory.addItem(schema.getId(),
                getParent().getId(), physicalType, createInfo(id, o)), env);
        // If the map has no entry under the ID, the returned list holds one null element.
        return Collections.singletonList((T) instances.get(id));
    }
}
