/*
 * Decides, for a field or an entity, whether each kind of data-editing operation is allowed. The
 * state lives in the owner's extended attributes, where a present attribute marks an operation as
 * disabled. Subclasses can also fix some operations to a value that overrides the attribute and
 * cannot be changed. init clears those fixed values and asks the subclass to set them again. Both
 * init and fixEditingFlags then mark the owner property of each fixed type as not editable.
 */
package com.beldetia.dif.db.internal;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.PropertiesEditingConfigurable;

import java.util.EnumMap;
import java.util.Map;

public abstract class DataEditCapabilityImpl<T extends DBItemAbstractImpl> implements DFDataEditCapability {

    /**
     * The key for a type is this prefix plus the enum constant name. Only the key's presence
     * matters, because the stored value is never read back.
     */
    private static final String XATTR_PREFIX = "DML_Operation_disabled_";
    private static final String XATTR_VALUE = "TRUE";

    private final T owner;
    private final XAttributeCapabilityImpl xAttrs;
    /**
     * Holds fixed values per type, filled by subclasses. A key here makes that type's flag
     * read-only, and its value wins over the attribute.
     */
    private final Map<DFDataEditCapability.Type, Boolean> unchangeableOperations;

    protected DataEditCapabilityImpl(T owner, XAttributeCapabilityImpl xAttrs) {
        this.owner = owner;
        this.xAttrs = xAttrs;
        this.unchangeableOperations = new EnumMap<DFDataEditCapability.Type, Boolean>(DFDataEditCapability.Type.class);
        // The capability applies only to fields and entities, and any other owner is rejected with
        // IllegalArgumentException.
        if (!((owner instanceof DFField) || (owner instanceof DFEntity))) {
            throw new IllegalArgumentException();
        }
    }

    protected final Boolean putUnchangeableOperations(DFDataEditCapability.Type type, Boolean value) {
        return this.unchangeableOperations.put(type, value);
    }

    protected final boolean containsUnchangeableOperations(DFDataEditCapability.Type type) {
        return this.unchangeableOperations.containsKey(type);
    }

    protected final T getOwner() {
        return owner;
    }

    protected final boolean isOperationAllowedInXAttr(DFDataEditCapability.Type type) {
        return DataEditCapabilityImpl.isOperationAllowedInXAttr(xAttrs, type);
    }

    protected abstract void initInternal(DFEnvironmentRW env);

    public final void init(DFEnvironmentRW env) {
        // Clearing first drops the fixed values from an earlier init, so only those the subclass
        // sets again stay read-only.
        this.unchangeableOperations.clear();
        this.initInternal(env);
        if (owner instanceof PropertiesEditingConfigurable.Extra) {
            this.fixPropsEditable((PropertiesEditingConfigurable.Extra) owner, env);
        }
    }

    protected abstract void fixEditingFlagsInternal(DFEnvironmentRW env);

    public final void fixEditingFlags(PropertiesEditingConfigurable.Extra pEditExtra, DFEnvironmentRW env) {
        this.fixEditingFlagsInternal(env);
        this.fixPropsEditable(pEditExtra, env);
    }

    private void fixPropsEditable(PropertiesEditingConfigurable.Extra pEditExtra, DFEnvironmentRW env) {
        // The property of each fixed type is marked not editable on the owner.
        for (DFDataEditCapability.Type type : this.unchangeableOperations.keySet()) {
            pEditExtra.setPropertyEditable(type.getPropertyName(), false, env);
        }
    }

    public final void setOperationAllowed(DFDataEditCapability.Type type, boolean allowed, DFEnvironmentRW env) {
        if (!type.isValidForItem(owner)) {
            throw new IllegalStateException("Internal error: " + type + " is not supported for " + owner.getName());
        }
        // A fixed type cannot be changed, so callers must check before trying. The same applies to
        // a type not valid for this owner.
        if (this.unchangeableOperations.containsKey(type)) {
            throw new IllegalStateException("Internal error: It's not possible to change " + type + " flag. "
                    + "Check canChange method first.");
        }
        boolean current = isOperationAllowed(type);
        // The attribute is written and an event fired only on a real change. For example,
        // disabling an allowed type stores TRUE under its key and fires the old value true with
        // the new value false.
        if (current != allowed) {
            if (allowed) {
                xAttrs.clearXAttribute(getXAttrKeyword(type), env);
            } else {
                xAttrs.putXAttribute(getXAttrKeyword(type), XATTR_VALUE, env);
            }
            owner.firePropertyChange(type.getPropertyName(), !allowed, allowed);
        }
    }

    public final boolean isOperationAllowed(DFDataEditCapability.Type type) {
        Boolean val = this.unchangeableOperations.get(type);
        if (val != null) {
            return val;
        }
        // With no fixed value, a type is allowed unless its attribute exists.
        return isOperationAllowedInXAttr(xAttrs, type);
    }

    private static String getXAttrKeyword(DFDataEditCapability.Type type) {
        return XATTR_PREFIX + type.name();
    }

    private static boolean isOperationAllowedInXAttr(XAttributeCapabilityImpl xAttrs, DFDataEditCapability.Type type) {
        return (xAttrs.getXAttribute(getXAttrKeyword(type)) == null);
    }

}
