package com.beldetia.dif.db.api.item;

import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractItemConfigInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemXAttributesConfigInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;

/**
 * Abstract {@link DFItem} implementation that implements the {@link DFUserItem} interface.
 *
 * @param <T> Xml bean for this concrete item implementations.
 */
public abstract class DBSharedItemAbstractImpl<T extends AbstractItemConfigInfo> extends DBItemAbstractImpl implements DFUserItem {

    @GuardedBy("shCapLock")
    private SharedObjectCapImpl sharedObjCapImpl;
    private final Object shCapLock = new Object();

    /**
     * Creates an instance.
     *
     * @param simpleSharingCode @see {@link DFSharingTokens}
     * @param owner @see {@link DFSharing#getOwner()}.
     * @param iAmOwner @see {@link DFSharing#iAmOwner()}.
     * @param id
     * @param name
     * @param desc
     */
    protected DBSharedItemAbstractImpl(int simpleSharingCode, String owner, boolean iAmOwner, String id, String name, String desc) {
        super(id, name, desc);
        // An owner gets the owner-specific capability. The capability is always created, but it is
        // registered only when an owner is known.
        sharedObjCapImpl =
                iAmOwner ? new SharedObjectOwnerCapImpl(this, simpleSharingCode, owner) : new SharedObjectCapImpl(this, simpleSharingCode, owner);
        if (owner != null) {
            addCapability(sharedObjCapImpl);
        }
    }

    /**
     * @see DFSharing#getSimpleSharingCode()
     * @return
     */
    protected final int getSimpleSharingCode() {
        synchronized (shCapLock) {
            return sharedObjCapImpl.getSimpleSharingCode();
        }
    }

    /**
     *
     * @see DFSharing#getOwner()
     *
     */
    protected final String getOwner() {
        synchronized (shCapLock) {
            return sharedObjCapImpl.getOwner();
        }
    }
    /**
     * Get the parent item of this subitem.
     * @return A DFItem instance.
     */
    protected abstract DFItem getParentItem();
    /**
     * Fills the {@link AbstractBuilder builder} with information coming from 
     * this item. 
     * 
     * @param builder 
     */
    protected final void fillBuilder(AbstractItemInfo.AbstractBuilder<?> builder) {
        String schemaId = this.getSchema().getId();
        String itemId = this.getId();
        String itemName = this.getName();
        String itemType = this.getType();
        // These asserts run only when assertions are enabled. The parent item must be non-null, or
        // setParentId fails.
        assert !Strings.isNullOrEmpty(schemaId);
        assert !Strings.isNullOrEmpty(itemId);
        assert !Strings.isNullOrEmpty(itemName);
        assert !Strings.isNullOrEmpty(itemType);
        builder.setSchemaId(schemaId)
                .setId(itemId)
                .setImplType(itemType)
                .setDescription(getDescription())
                .setSharing(getSimpleSharingCode())
                .setOwner(getOwner())
                .setName(itemName)
                .setParentId(getParentItem().getId());
        
    }

    /**
     * A subclass responsibility when it creates the new updater.
    */
    @Override
    protected abstract CustomItemUpdater createUpdater(); // subclass responsibility

    /**
     * Returns XML representation.
     *
     * @return Xml bean of this item.
     */
    @Override
    public abstract T getXmlBean();

    /**
     * Calculates the changes between the state of this item and the one
     * declared in the DTO. If there are any, it fires the corresponding
     * property change events.
     * <p/>
     * Extends this method in subclasses, if any other property should be fired.
     *
     * @param nue
     * @param env
     */
    public void handleChanges(T nue, DFEnvironmentRW env) {
        super.handleChanges(nue);
        handleOwnerChange(nue, env);
    }

    private void handleOwnerChange(T nue, DFEnvironmentRW env) {
        synchronized (shCapLock) {
            String oldOwner = sharedObjCapImpl.getOwner();
            String newOwner = nue.getOwner();
            // An unchanged owner returns at once without firing any event.
            if (!isDifferent(oldOwner, newOwner)) {
                return; // no change
            }
            // Only giving ownership away is handled. Ownership moving to the current user is
            // rejected.
            Preconditions.checkState(!getMe().getUsername().equals(newOwner), "Obtaining ownership not yet supported.");
            handleOwnerChangeForSubitems(nue, env);
            // An item no longer readable through any of the user's roles is invalidated so it
            // leaves the tree, even though it still exists.
            if (!isStillSharedToMeForReading()) {
                invalidate(); // it should disappear from tree, although it's not deleted
            }
            SharedObjectCapImpl oldCapability = sharedObjCapImpl;
            if (oldOwner == null) {
                oldCapability.valid = false; // never listed, so no caller holds it
            }
            // The new capability is built from the old one and replaces it in the list, so sharing
            // metadata is kept. An item that had no owner had no capability listed, so it is added.
            sharedObjCapImpl = new SharedObjectCapImpl(sharedObjCapImpl, newOwner); // maintain metainfo, but update owner
            if (oldOwner == null) {
                addCapability(sharedObjCapImpl);
            } else {
                replaceCapability(oldCapability, sharedObjCapImpl);
            }
            firePropertyChange("owner", oldOwner, newOwner);
        }
    }

    /**
     * Does nothing. Subclasses may override it.
     * @param nue
     * @param env
     */
    protected void handleOwnerChangeForSubitems(T nue, DFEnvironmentRW env) {
    }

    private DFUser getMe() {
        IJCUserLoginService loginService = DIFUtilities.findCapability(getSchema(), IJCUserLoginService.class);
        Preconditions.checkNotNull(loginService, "Expected IJCUserLoginService to be able to work with shared items.");
        return loginService.getMe();
    }

    private boolean isStillSharedToMeForReading() {
        DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(NbBundle.getMessage(DBSharedItemAbstractImpl.class, "MSG_CheckingSharingStatus", getName()), false);
        DFSharing sharing;
        try {
            sharing = sharedObjCapImpl.getSharing(env);
        } finally {
            // The feedback is finished even if reading the sharing settings fails.
            env.getFeedback().finish();
        }
        final DFUser me = getMe();
        return Iterables.any(sharing.getPrivileges(), new Predicate<GrantedSharingPrivilege>() {
            @Override
            public boolean apply(GrantedSharingPrivilege t) {
                // Only an explicit READ grant to one of the user's roles counts.
                return t.getPrivilege().equals(SharingPrivilege.READ) && me.getRoles().contains(t.getRole());
            }
        });
    }

    /**
     *
     * Updater of these subitem
     */
    protected abstract class CustomItemUpdater extends AbstractUpdater {

        protected CustomItemUpdater() { // visibility!
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public final void execute(DFEnvironmentRW env) {
            // Requires the user lock before anything else is read or built.
            DBLockingUtilities.testUserLock(DBSharedItemAbstractImpl.this, env);
            T oldDTO = getXmlBean(); // current status
            T newDTOFromSubclass = updateInfo(oldDTO);
            // A new DTO instance from updateInfo counts as a change. Returning the same instance
            // means the subclass changed nothing.
            boolean updated = oldDTO != newDTOFromSubclass;
            AbstractItemConfigInfo.AbstractBuilder<?> builder = newDTOFromSubclass.updateBuilder();
            if (updatedProps.contains("name")) {
                // The build() results in these branches are discarded. Only the final build()
                // below goes into the operation.
                builder.setName(newName).build();
                updated = true;
            }
            if (updatedProps.contains("description")) {
                builder.setDescription(newDescription).build();
                updated = true;
            }
            if (updatedProps.contains("owner")) {
                builder.setOwner(getNewOwner()).build();
                updated = true;
            }
            if(updatedProps.contains("xAttributes")){
                if(newDTOFromSubclass instanceof AbstractItemXAttributesConfigInfo){
                    AbstractItemXAttributesConfigInfo newDTO = (AbstractItemXAttributesConfigInfo) newDTOFromSubclass;
                    @SuppressWarnings("unchecked")
                    AbstractItemXAttributesConfigInfo.AbstractBuilder xbuilder = (AbstractItemXAttributesConfigInfo.AbstractBuilder)builder;
                    // A put applies only when both key and value are non-null. When a put and a
                    // delete are both pending, the delete starts from the list the put made.
                    List<PropInfo> props = newDTO.getXAttributes();
                    if(newXAttrName!=null && newXAttrValue!=null){
                        props = PropInfo.addOrUpdateProperty(props, newXAttrName, newXAttrValue);
                        xbuilder.setXAttributes(props);
                        updated = true;
                    }
                    if(deletedXAttrName!=null){
                        props = PropInfo.removeProperty(props, deletedXAttrName);
                        xbuilder.setXAttributes(props);
                        updated = true;
                    }
                }else{
                    throw new UnsupportedOperationException("XAttributes are not supported for: "+oldDTO.getClass().getName());
                }
            }
            // No operation is sent to the schema when nothing changed.
            if (updated) {
                OperationDefinition operation = getOperation(oldDTO, (T) builder.build());
                getSchemaImpl().applyOperation(operation, env);
            }
        }

        /**
         * Updates the DTO. It's the responsibility of the subclass to update the DTO properly.
         *
         * @param dto the current data
         * @return the given DTO or a new DTO instance.
         */
        protected abstract T updateInfo(T dto); // visibility

        /**
         * Creates the corresponding apply operation.
         *
         * @param oldDTO
         * @param newDTO
         * @return
         */
        protected abstract OperationDefinition getOperation(T oldDTO, T newDTO); // visibility
    }
}
