/*
 * Holds a visibility restriction as a plain value: the id of the item it applies to and the set of
 * roles tied to it. Only the id, the roles and the empty name carry data. Every other member apart
 * from addPropertyChangeListener throws UnsupportedOperationException, so callers can use an
 * instance only to read the id and the roles.
 */
package com.beldetia.dif.db.api.visibilityrestrictions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFVisibilityRestriction;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Set;

public class DFVisibilityRestrictionImpl implements DFVisibilityRestriction {
    
    private final String dfItemId;

    /**
     * The set is stored as given, so later changes the caller makes to it show through getRoles.
     */
    private final Set<String> roles;

    public DFVisibilityRestrictionImpl(String dfItemId, Set<String> roles) {
        this.dfItemId = dfItemId;
        this.roles = roles;
    }

    @Override
    public String getId() {
        // The id returned is that of the restricted item, not a separate id of the restriction.
        return dfItemId;
    }

    public Set<String> getRoles() {
        return roles;
    }
    
    @Override
    public String getName() {
        // Unlike the other descriptive getters, this one returns an empty string rather than
        // throwing.
        return "";
    }

    public void setName(String name, DFEnvironmentRW env) {
        throw new UnsupportedOperationException();
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    public void setDescription(String description, DFEnvironmentRW env) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType() {
        throw new UnsupportedOperationException();
    }

    public List<DFCapability> getCapabilities() {
        throw new UnsupportedOperationException();
    }

    public boolean isValid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners are silently ignored.
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DFItem.Handle<? extends DFItem> getHandle() {
        throw new UnsupportedOperationException();
    }

    public boolean isPropertyEditable(String propertyName) {
        throw new UnsupportedOperationException();
    }
    
}
