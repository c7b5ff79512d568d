/*
 * Represents a shared list of values tied to a field of an entity and built from a ListInfo
 * transfer object. Eager lists keep their values in a field. Lazy lists, made by createLazy, fetch
 * them from the schema's DDL service on the first getValues. They do this through a static Guava
 * cache with weak keys and soft values that expire one minute after access, so values can be
 * dropped and reloaded. Local edits go through LUpdater, which applies an updateList operation.
 * Incoming changes arrive through handleChanges, which replaces the values unless the timestamp
 * was already seen and fires a "values" event.
 */
package com.beldetia.dif.db.api.list;

import com.beldetia.dif.db.api.item.DBSharedItemAbstractImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.AuditInfoCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ListImpl extends DBSharedItemAbstractImpl<ListInfo> implements DFList {
    private static final Logger LOG = Logger.getLogger(ListImpl.class.getName());

    /**
     * weakKeys makes the cache compare lists by identity and lets a collected ListImpl drop its
     * entry; an evicted or expired entry is rebuilt through loadList.
     */
    private static final LoadingCache<ListImpl, List<?>> VALUES_CACHE = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.MINUTES).weakKeys().softValues().build(
            new CacheLoader<ListImpl, List<?>>() {
                @Override
                public List<?> load(ListImpl key) throws Exception {
                    return key.loadList();
                }
            });

    private final boolean lazy;
    private final DFEntity entity;
    private DFField field;
    /**
     * For lazy lists this is the server-reported size until a load or update replaces it with the
     * real count.
     */
    private int size = -1;
    private List<?> values;
    private final String owner;
    /**
     * Timestamp of the values last applied; 0 disables the duplicate check in handleUpdateValues.
     */
    private long timestamp = 0L;
    private final Object lock = new Object();

    private ListImpl(DFEntity entity, String fieldId, String id, String name, String desc, int size, List<?> values, long valuesTimestamp, int sharingCode, String owner, boolean iAmOwner, List<PropInfo> xAttributes) {
        super(sharingCode, owner, iAmOwner, id, name, desc);

        // create passes null values for lazy lists, so a null list is what selects lazy mode.
        lazy = (values == null);
        this.size = lazy ? size : values.size();

        this.entity = entity;

        // If fieldId matches no field of the entity, the ID field is used; isValid still reports
        // false if field ends up null.
        field = entity.getFields().findItemById(fieldId);
        if (field == null) {
            field = entity.getIdField(); // fall back to the ID field
        }

        this.owner = owner;
        // Values are converted to the field's type and copied into an immutable list.
        this.values = (values == null) ? null : ImmutableList.copyOf(DIFUtilities.convertValuesToCorrectType(field, values, name));
        this.timestamp = valuesTimestamp;

        // get extended properties
        if (xAttributes != null) {
            getXAttributesImpl().setXAttributes(InfoUtils.propsToMap(xAttributes));
        }
    }

    private List<?> loadList() {
        // Runs under the list's own lock, so concurrent loads do not interleave their attribute
        // and size updates.
        synchronized (lock) {
            LOG.log(Level.FINEST, "Loading list with ID {0}", entity.getId());

            // The request carries no values, and the reply contains the full list.
            ListInfo li = getSchemaImpl().getDDLService().getFullList(getShortXmlBean());
            // set the extended properties
            getXAttributesImpl().setXAttributes(InfoUtils.propsToMap(li.getXAttributes()));

            List<?> result = ImmutableList.copyOf(DIFUtilities.convertValuesToCorrectType(field, li.getValues(), getName()));
            size = result.size();
            return result;
        }
    }

    public static ListImpl createLazy(DFEntity entity, ListInfo listInfo, String username) {
        return create(entity, listInfo, username, true);
    }

    public static ListImpl create(DFEntity entity, ListInfo listInfo, String username) {
        return create(entity, listInfo, username, false);
    }

    private static ListImpl create(DFEntity entity, ListInfo li, String username, boolean lazy) {
        // Ownership is a null-safe name match, so a null username and a null owner count as a
        // match.
        boolean amIOwner = Objects.equal(username, li.getOwner());
        ListImpl list = new ListImpl(entity, li.getParentItemId(), li.getId(), li.getName(), li.getDescription(), li.getSize(), (lazy ? null : li.getValues()), li.getTimestamp(),
                li.getSharing(), li.getOwner(), amIOwner, li.getXAttributes());

        AuditInfoCapability audit = new AuditInfoCapabilityImpl(li.getCreatedOn(), li.getChangedOn(), li.getCreatedBy(), li.getChangedBy());
        list.addCapability(audit);
        return list;
    }

    @Override
    public boolean isValid() {
        if (field == null) {
            return false;
        }
        // must be linked to an int or text field
        if (DIFUtilities.findCapability(field, DFFieldIntegerCapability.class) == null && DIFUtilities.findCapability(field, DFFieldTextCapability.class) == null) {
            return false;
        }

        return super.isValid();
    }

    @Override
    protected DFSchema getSchema() {
        return getEntity().getSchema();
    }

    @Override
    public DFField getField() {
        return field;
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        return DBNameUtils.createDefaultValidatorForLists(entity.getLists(), field);
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v1_List";
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public DFItem.Handle<DFList> getHandle() {
        return doGetHandle();
    }

    public List<?> getValues() {
        // In lazy mode this may call loadList; getUnchecked rethrows load failures as unchecked
        // exceptions. Every call returns a new immutable copy.
        return ImmutableList.copyOf(lazy ? (List<?>) VALUES_CACHE.getUnchecked(this) : values);
    }

    public int getSize() {
        return size;
    }

    /**
     * Replaces the values of this list through an updater.
     * @param values
     * @param env
     */
    public void setValues(List values, DFEnvironmentRW env) {
        // The updater also records the new size as an extended attribute before executing in the
        // given environment.
        final LUpdater u = new LUpdater();
        u.setNewValues(values);
        u.execute(env);
    }

    public String getOwnerName() {
        return owner;
    }

    @Override
    public ListInfo getXmlBean() {
        LOG.fine("Generated List XML:");

        final ListInfo.Builder builder = ListInfo.builder();
        fillBuilder((AbstractItemInfo.AbstractBuilder) builder);
        // getValues is used here, so building the full bean loads lazy values.
        builder.setValuesAndTimestamp(getValues(), timestamp);
        builder.setXAttributes(InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));

        return builder.build();
    }

    @Override
    protected DFField getParentItem() {
        return getField();
    }

    // Used to load all values, carries no values itself
    private ListInfo getShortXmlBean() {
        final ListInfo.Builder builder = ListInfo.builder();
        fillBuilder((AbstractItemInfo.AbstractBuilder) builder);
        return builder.build();
    }

    /**
     * Records which properties changed and turns them into an updated ListInfo and an updateList
     * operation for the schema.
     */
    private final class LUpdater extends CustomItemUpdater {
        private List<? extends String> newValues = null;

        private LUpdater() {
            // NOP
        }

        private void setNewValues(List<? extends String> list) {
            updatedProps.add("values");
            newValues = list;
            // The count is stored as text; for example, three values give "3".
            putXAttribute("xAttr-list-size", String.valueOf(list.size()));
        }

        @Override
        protected ListInfo updateInfo(ListInfo dto) {

            // Only rewrites the DTO when values were set; the new timestamp is the clock at the
            // time of the update.
            if (updatedProps.contains("values")) {
                dto = dto.updateBuilder()
                        .setValuesAndTimestamp(newValues, System.currentTimeMillis())
                        .build();
            }

            return dto;
        }

        @Override
        protected OperationDefinition getOperation(ListInfo oldInfo, ListInfo newInfo) {

            return OperationDefinitionFactory.updateList(ListImpl.this.getSchema().getId(), ListImpl.this.getEntity().getId(), oldInfo, newInfo);
        }
    }

    @Override
    protected LUpdater createUpdater() {
        return new LUpdater();
    }

    @Override
    public void handleChanges(ListInfo nue, DFEnvironmentRW env) {
        // The superclass handles the general item changes before the values and timestamp are
        // applied.
        super.handleChanges(nue, env);
        handleUpdateValues(nue.getValues(), nue.getTimestamp());
    }

    protected void handleUpdateValues(List<String> newValues, long newTimestamp) {
        // An event with the same non-zero timestamp as the last one applied is skipped; if the
        // current timestamp is 0, the event is always applied.
        if (timestamp != 0L && timestamp == newTimestamp) {
            return; // already processed some previous event
        }
        timestamp = newTimestamp;
        // The old values are read before the replacement so the event can carry them; for a lazy
        // list this read may trigger a load.
        List old = getValues();
        List<?> v = ImmutableList.copyOf(DIFUtilities.convertValuesToCorrectType(getField(), newValues, getName()));
        // Size can be out of sync, so apply the size from the server
        size = v.size();
        if (lazy) {
            // Replacing the cache entry keeps lazy readers from reloading stale values from the
            // server.
            VALUES_CACHE.put(this, v);
        } else {
            values = v;
        }

        firePropertyChange("values", old, v);
    }
}
