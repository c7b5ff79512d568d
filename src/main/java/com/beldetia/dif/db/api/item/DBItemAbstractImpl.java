package com.beldetia.dif.db.api.item;

import com.beldetia.dif.db.accessor.DBItemAccessor;
import com.beldetia.dif.db.accessor.DBSchemaAccessor;
import com.beldetia.dif.db.api.DBItemHandle;
import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.CapabilityProvider;
import com.beldetia.dif.db.util.DBNameUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.customproperties.impl.DFCustomPropertiesImpl;
import com.im.df.api.support.IllegalItemStateException;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.OwnablePersistentInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.XAttributesInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 *
 * Our base class of {@link DFItem}s.
 */
public abstract class DBItemAbstractImpl implements DFItem {

    private static final Logger LOG = Logger.getLogger(DBItemAbstractImpl.class.getName());

    /**
     * Lifecycle: VALID_CREATED until activateItem, then VALID_OK, then VALID_DESTROYED after
     * invalidate. A destroyed item never becomes valid again.
     */
    private static final int VALID_CREATED = 0;
    private static final int VALID_OK = 1;
    private static final int VALID_DESTROYED = -1;

    protected static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    static {
        // Registers the accessor as soon as this class loads, so code outside the package can
        // reach updaters and XAttribute capabilities through DBItemAccessor.
        DBItemAccessor.setDefault(new DBItemAccessorImpl());
    }

    private int valid;
    private final String id;
    private String name;

    private String description;
    private Set<String> readOnlyProperties;
    private final List<DFCapability> capabilities;
    private SynchronizedPropertyChangeSupport pcs;
    private volatile DFItem.Handle<DFItem> handle;
    private final XAttributeCapabilityImpl xAttributeCapabilityImpl;

    protected DBItemAbstractImpl(String id, String name, String desc) {
        // A null id is replaced with a fresh GUID, so id is never null after construction.
        this.id = id != null ? id : Utils.createGuid();
        this.name = name;
        description = desc;
        capabilities = new ArrayList<DFCapability>();
        readOnlyProperties = new HashSet<String>();
        pcs = new SynchronizedPropertyChangeSupport(this);
        xAttributeCapabilityImpl = new XAttributeCapabilityImpl(this);
        // The XAttribute and custom-properties capabilities are present on every item before any
        // provider capability is added.
        addCapability(xAttributeCapabilityImpl);
        addCapability(new DFCustomPropertiesImpl());
    }

    /**
     * This method is called by subclasses when their constructor is done. It
     * adds the capabilities created by the registered
     * {@code CapabilityProvider}s.
     *
     */
    protected final void addCapabilitiesFromCapabilityProviders() {
        // Every registered provider is asked for a capability, and a null result means it offers
        // none. addCapability throws if the same capability is already in the list.
        for (CapabilityProvider cp : Lookup.getDefault().lookupAll(CapabilityProvider.class)) {
            DFCapability capability = cp.create(this);
            if (capability != null) {
                addCapability(capability);
            }
        }
    }

    public boolean isCapabilityProviderAllowed() {
        return false;
    }
    
    /**
     * Call it when a freshly created item has been added to a {@link DBSchemaImpl schema}.
     *
     */
    public void activateItem() {
        // Activating an already active item is allowed and simply re-announces it to the schema.
        // Only a destroyed item is rejected.
        if (valid == VALID_CREATED || valid == VALID_OK) {
            valid = VALID_OK;
        } else {
            throw new IllegalStateException("Cannot activate an invalidated item");
        }
        DBSchemaAccessor.getDefault().handleItemAdded(getSchemaImpl(), this);
    }

    /**
     * Is this item managed by a {@link DBSchemaImpl schema}?
     *
     * @return {@code true} if this item is managed by a schema.
     */
    public final boolean isActive() {
        return valid != VALID_CREATED;
    }

    /**
     * The handle is created lazily from the schema handle and cached. Until the item belongs to a
     * schema, calling this throws.
     */
    protected final <T extends DFItem> Handle<T> doGetHandle() {
        if (handle == null) {
            if (getSchema() == null) {
                throw new IllegalStateException("Not a part of a schema");
            }
            handle = DBItemHandle.create(getSchema().getHandle(), this);
        }
        return (DFItem.Handle<T>) handle;
    }

    protected abstract DFSchema getSchema();

    protected DBSchemaImpl getSchemaImpl() {
        return (DBSchemaImpl) getSchema();
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    /*
     * These setters update immediately. They assume that there are no pending
     * modifications on the same property.
     */
    @Override
    public void setName(String newName, DFEnvironmentRW env) {
        // The lock is checked before the no-change shortcut, so an invalid lock fails even when
        // the name is unchanged.
        if (!env.getLock().isValid()) {
            throw new IllegalStateException("Invalid lock.");
        }
        if (Objects.equal(newName, getName())) {
            return; // no change
        }
        AbstractUpdater updater = createUpdater();
        updater.setNewName(newName);
        updater.execute(env);
    }

    @Override
    public final String getDescription() {
        return description;
    }

    @Override
    public final void setDescription(String newDescription, DFEnvironmentRW env) {
        if (Objects.equal(newDescription, getDescription())) {
            return; // no change
        }
        AbstractUpdater updater = createUpdater();
        updater.setNewDescription(newDescription);
        updater.execute(env);
    }

    public abstract DBNameUtils.Validator getNameValidator();

    @Override
    public void invalidate() {
        // Only an active, valid item is torn down. A second call, or a call on a never-activated
        // item, does nothing. The schema is told first, then subitems are invalidated, then
        // listeners hear valid going from true to false.
        if (valid == VALID_OK) {
            valid = VALID_DESTROYED;
            DBSchemaAccessor.getDefault().handleItemRemoved(getSchemaImpl(), id);
            invalidateSubitems();
            firePropertyChange("valid", Boolean.TRUE, Boolean.FALSE);
        }
    }
/*
    These entities do not have sub-items at this stage. Overridden in subclasses if needed.
*/
    protected void invalidateSubitems() { 
    }
    @Override
    public boolean isValid() {
        return valid == VALID_OK;
    }

    @Override
    public List<DFCapability> getCapabilities() {
        // Returns a snapshot copy, so callers may iterate it while capabilities change.
        List<DFCapability> list;
        synchronized (capabilities) {
            list = new ArrayList<DFCapability>(capabilities);
        }
        return list;
    }

    public final void addCapability(DFCapability capability) {
        PropertyChangeEvent evt;
        // The old and new lists are taken under the lock, but the event fires outside it, so
        // listeners never run while the lock is held.
        synchronized (capabilities) {
            if (capabilities.contains(capability)) {
                throw new IllegalArgumentException();
            }
            List<DFCapability> oldValue = getCapabilities();
            capabilities.add(capability);
            List<DFCapability> newValue = getCapabilities();
            evt = new PropertyChangeEvent(this, "capabilities", oldValue, newValue);
        }
        firePropertyChange(evt);
    }

    public final void removeCapability(DFCapability capability) {
        synchronized (capabilities) {
            capabilities.remove(capability);
        }
    }
    
    /**
     * Throws IllegalStateException if oldCap was absent. The new capability is added while the
     * lock is still held; the lock is reentrant, so addCapability can take it again.
     */
    protected final void replaceCapability(DFCapability oldCap, DFCapability newCap) throws IllegalStateException {
        synchronized (capabilities) {
            boolean wasThere = capabilities.remove(oldCap);
            Preconditions.checkState(wasThere, oldCap + " wasn't in the capability list.");
            addCapability(newCap);
        }
    }

    /**
     * Checks if this has been destroyed by DF.
     *
     */
    public final void ensureValid() throws IllegalItemStateException {
        // An item that was never activated passes this check. Only an item that was active and
        // then invalidated fails.
        if (isActive() && !isValid()) {
            throw new IllegalItemStateException(this,
                    NbBundle.getMessage(DBItemAbstractImpl.class, "ERR_ItemAlreadyDeleted", getName(), getId()));
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public final void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public final void firePropertyChange(PropertyChangeEvent evt) {
        pcs.firePropertyChange(evt);
    }

    public final void firePropertyChange(String propName, Object oldValue, Object newValue) {
        pcs.firePropertyChange(new PropertyChangeEvent(this, propName, oldValue, newValue));
    }

    protected final String findOwner() {
        DFSharedObjectCapability cap = DIFUtilities.findCapability(this, DFSharedObjectCapability.class);
        return cap == null ? null : cap.getOwner();
    }

    @Override
    public final boolean isPropertyEditable(String propName) {
        return !readOnlyProperties.contains(propName);
    }

    @Override
    public final void setPropertyEditable(String propName, boolean editable, DFEnvironmentRW e) {
        // Properties are editable by default. Only names placed in readOnlyProperties are
        // read-only, and the environment argument is not used.
        if (editable) {
            if (readOnlyProperties.contains(propName)) {
                readOnlyProperties.remove(propName);
            }
        } else {
            if (!readOnlyProperties.contains(propName)) {
                readOnlyProperties.add(propName);
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DBItemAbstractImpl other = (DBItemAbstractImpl) obj;
        // Items are equal when they have the same class, the same id and equal handles. Note that
        // getHandle() here may create the handle as a side effect.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        if (this.handle != other.handle && (getHandle() == null || !this.handle.equals(other.handle))) {
            return false;
        }
        return true;
    }
    /**
     * Holds the first computed hash code. -1 means no hash code has been computed yet.
     */
    private int savedHashCode = -1;


    @Override
    public final int hashCode() {
        int hash = 7;
        hash = 47 * hash + (this.id != null ? this.id.hashCode() : 0);
        // The hash includes the handle. If the handle is first created after a hash was already
        // taken, the next call throws IllegalStateException because the value changed. An item
        // used in hashed collections should therefore get its handle before it is first hashed.
        Object hdl = getHandle();
        hash = 47 * hash + (hdl != null ? hdl.hashCode() : 0);
        // Just to make sure the hash code never changes
        if (savedHashCode == -1) {
            savedHashCode = hash;
        } else {
            if (savedHashCode != hash) {
                throw new IllegalStateException();
            }
        }
        return hash;
    }

    /**
     * String representation of the item for logging purposes.
     *
     * @return string representation
     */
    @Override
    public final String toString() {
        StringBuilder buf = new StringBuilder(getClass().getName());
        buf.append("@").append(Integer.toHexString(System.identityHashCode(this)));
        buf.append("[");
        addCommaSeparatedPropsForToString(buf);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Appends comma separated properties for the {@link #toString()} method of
     * the subclasses. You can override it as follows, so you don't need to add
     * the super call's values if you don't want:
     * <code>
     *
     * protected void addCommaSeparatedPropsForToString(StringBuilder buf) {
     * // without super call...
     * super.addCommaSeparatedPropsForToString(buf);
     * buf.append("addedProperty1=");
     * buf.append(propertyValue1);
     * ...
     * }
     * </code>
     *
     */
    protected void addCommaSeparatedPropsForToString(StringBuilder buf) {
        buf.append("name=");
        buf.append(name);
        buf.append(",");
        buf.append("description=");
        buf.append(description);
        buf.append(",");
        buf.append("type=");
        buf.append(getType());
        buf.append(",");
        buf.append("id=");
        buf.append(id);
    }

    /**
     * Returns DTO for persistence.
     *
     * @return DTO for persistence.
     */
    public abstract ItemPersistentInfo getXmlBean();
    /**
     * Creates an item specific {@link DBItemAbstractImpl.AbstractUpdater updater}.
     *
     * @return a new updater
     */
    protected abstract AbstractUpdater createUpdater();

    protected final XAttributeCapabilityImpl getXAttributesImpl() {
        return xAttributeCapabilityImpl;
    }

    public abstract class AbstractUpdater {

        protected final Set<String> updatedProps = new HashSet<String>();
        protected String newName;
        protected String newDescription;
        protected String newXAttrName;
        protected String newXAttrValue;
        protected String deletedXAttrName;
        protected String newOwner;

        /**
         * Returns the new name of the item.
         *
         * @return
         */
        public final String getNewName() {
            return newName;
        }

        public final void setNewName(String name) {
            newName = name;
            updatedProps.add("name");
        }

        public final void putXAttribute(String key, String value) {
            newXAttrName = key;
            newXAttrValue = value;
            updatedProps.add("xAttributes");
        }

        public final void deleteXAttribute(String name) {
            deletedXAttrName = name;
            updatedProps.add("xAttributes");
        }

        /**
         * Returns the new description of the item.
         *
         * @return
         */
        public final String getNewDescription() {
            return newDescription;
        }

        /**
         * Sets the new description of the item.
         *
         * @param newDescription
         */
        public final void setNewDescription(String newDescription) {
            this.newDescription = newDescription;
            updatedProps.add("description");
        }

        public final void setNewOwner(String newOwner) {
            this.newOwner = newOwner;
            updatedProps.add("owner");
        }

        public final String getNewOwner() {
            return newOwner;
        }

        /**
         * Executes the item specific update.
         *
         * @param env environment and lock should be valid
         */
        public abstract void execute(DFEnvironmentRW env);
    }

    /**
     * Calculates the changes between the state of this item and the one
     * declared in the DTO. If there are any, it fires the corresponding
     * property change events.
     *
     * @param nue
     */
    public void handleChanges(ItemPersistentInfo nue) {
        handleUpdateName(nue.getName());
        handleUpdateDescription(nue.getDescription());
        handleXAttrs(nue);
        // Any AbstractFieldInfo is treated as an OwnablePersistentInfo when reading the owner.
        if (nue instanceof AbstractFieldInfo) {
            handleOwner(((OwnablePersistentInfo) nue).getOwner());
        }
    }
    /**
     * Sets the loaded XAttributes when the item is created, without creating
     * operations for them.
     * @param map loaded map of XAttrs
     */
    public final void initXAttributes(Map<String,String> map){
        getXAttributesImpl().setXAttributes(map);
    }
    /**
     * Determines if incoming {@link ItemPersistentInfo} has <b>changes</b> in 
     * the XAttributes List. 
     * @param nue
     */    
    protected final void handleXAttrs(ItemPersistentInfo nue){
        // Only DTOs that carry XAttributes are compared. The new map replaces the old one
        // completely, and an event fires only when setXAttributes reports a change. If names
        // repeat, the last value wins.
        if(nue instanceof XAttributesInfo){
            XAttributesInfo xattrInfo = (XAttributesInfo) nue;
            List<PropInfo> propInfos = xattrInfo.getXAttributes();
            Map<String,String> newMap = Maps.newHashMap();
            for(PropInfo pi: propInfos){
                newMap.put(pi.getName(), pi.getValue());
            }
            Map<String,String> oldMap = getXAttributesImpl().getXAttributes();
            boolean modified = getXAttributesImpl().setXAttributes(newMap);
            if(modified){
                firePropertyChange("xAttributes", oldMap, getXAttributesImpl().getXAttributes());
            }
        }
    }
    /**
     * Updates name of this item. Fires a name change event, if the name has
     * really changed.
     *
     * @param newName new name of the item.
     */
    protected final void handleUpdateName(String newName) {
        if (isDifferent(name, newName)) {
            String old = name;
            name = newName;
            firePropertyChange("name", old, newName);
        }
    }

    /**
     * Updates the description of this item. Fires a description change event,
     * if the description has really changed.
     *
     * @param newDesc
     */
    protected final void handleUpdateDescription(String newDesc) {
        if (isDifferent(description, newDesc)) {
            String old = description;
            description = newDesc;
            firePropertyChange("description", old, newDesc);
        }
    }

    protected final void handleOwner(String newOwner) {
        DFSharedObjectCapability cap = DIFUtilities.findCapability(this, DFSharedObjectCapability.class);
        // The owner changes only when a shared-object capability exists. That capability is
        // invalidated and replaced by one with the new owner, and the event carries the old owner.
        if (cap != null && isDifferent(cap.getOwner(), newOwner)) {
            ((SharedObjectCapImpl) cap).valid = false;
            replaceCapability(cap, new SharedObjectCapImpl((SharedObjectCapImpl) cap, newOwner));
            firePropertyChange("owner", cap.getOwner(), newOwner);
        }
    }

    /**
     * Checks if the two given values are different. By default, it uses the
     * object's {@link Object#equals(java.lang.Object) equals}. (Note: null is
     * a valid value. That's why we cannot only use the first parameter's
     * {@link Object#equals(java.lang.Object) equals}.)
     *
     * @param o1
     * @param o2
     * @return {@code true} if the two objects are different.
     */
    protected final boolean isDifferent(Object o1, Object o2) {
        return !Objects.equal(o1, o2);
    }

}
