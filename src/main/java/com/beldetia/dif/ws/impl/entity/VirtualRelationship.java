package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.DBItemHandle;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.VirtualRelationshipCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

/**
 * A relationship between two existing fields, held in memory with a fixed source field,
 * destination field and type. Forward and reverse direction views expose it, with the reverse view
 * swapping the two ends. It is its own only capability, reports no editable properties and keeps
 * no listeners. It counts as valid only while its schema is valid and still lists a relationship
 * with its id.
 */
public class VirtualRelationship implements
        DFRelationship, VirtualRelationshipCapability {

    /**
     * VirtualRelationshipNT and the DTO provider match on this type id.
     */
    static final String TYPE_ID = "IJC_Default_Implementation_v1_VirtualRelationship";
    private final DBSchemaImpl schemaImpl;
    private final String id;
    private final String name;
    private final String description;
    private final DFField srcField;
    private final DFField destField;
    private final DFRelationship.Type type;
    private final DFRelationship.Direction forward;
    private final DFRelationship.Direction reverse;
        /**
         * Built lazily in getHandle; volatile so that a handle set by one thread is visible to
         * others.
         */
        private volatile DFItem.Handle<DFRelationship> handle;

    public VirtualRelationship(
            DBSchemaImpl schemaImpl,
            String id, String name, String description,
            DFField srcField, DFField destField,
            DFRelationship.Type type) {
        this.schemaImpl = schemaImpl;
        this.id = id;
        this.name = name;
        this.description = description;
        this.srcField = srcField;
        this.destField = destField;
        this.type = type;
        // Both directions are inner instances that read this object's fields, so they share the
        // same ends and type.
        this.forward = new DirectionImpl(true);
        this.reverse = new DirectionImpl(false);
    }

    @Override
    public DBSchemaImpl getSchema() {
        return schemaImpl;
    }

    @Override
    public DFRelationship.Direction getForward() {
        return forward;
    }

    @Override
    public DFRelationship.Direction getReverse() {
        return reverse;
    }

    @Override
    public DFRelationship.Type getRelationshipType() {
        return type;
    }

    @Override
    public DFItem.Handle<DFRelationship> getHandle() {
        if (handle == null) {
            // Created from the schema's handle on the first call and then cached; the raw cast
            // adapts the generic type.
            handle = (DFItem.Handle) DBItemHandle.create(schemaImpl.getHandle(), this);
        }
        return handle;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The name stays as constructed: this setter leaves it unchanged, and isPropertyEditable
     * reports false.
     */
    @Override
    public void setName(String name, DFEnvironmentRW env) {        
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description, DFEnvironmentRW env) {
    }

    @Override
    public String getType() {
        return TYPE_ID;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List<DFCapability> getCapabilities() {
        // The relationship serves as its own VirtualRelationshipCapability.
        return Collections.<DFCapability>singletonList(this);
    }

    @Override
    public boolean isValid() {
        // Looks the id up in the schema's relationship container, so a relationship removed from
        // the schema turns invalid while this object still exists.
        return schemaImpl.isValid()
                && schemaImpl.getRelationships().findItemById(id)!=null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public boolean isPropertyEditable(String propertyName) {
        return false;
    }

    private final class DirectionImpl implements DFRelationship.Direction {

        private final boolean forward;

        DirectionImpl(boolean forward) {
            this.forward = forward;
        }

        @Override
        public DFField getSrcField() {
            // The forward view reads from source to destination; the reverse view returns the same
            // two fields swapped.
            return forward ? VirtualRelationship.this.srcField : VirtualRelationship.this.destField;
        }

        @Override
        public DFField getDestField() {
            return forward ? VirtualRelationship.this.destField : VirtualRelationship.this.srcField;
        }

        @Override
        public DFRelationship.Type getType() {
            // The reverse type comes from getOppositeWay on the stored type, so only the forward
            // direction returns the type unchanged.
            return forward ? VirtualRelationship.this.type : VirtualRelationship.this.type.getOppositeWay();
        }

        @Override
        public DFRelationship getOwner() {
            return VirtualRelationship.this;
        }

        @Override
        public boolean isForward() {
            return forward;
        }

        @Override
        public String toString() {
            return "DirectionImpl{forward=" + forward + ",rel=" + VirtualRelationship.this.toString() + "}";
        }
    }
}
