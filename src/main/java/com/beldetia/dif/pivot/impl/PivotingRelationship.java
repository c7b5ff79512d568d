/*
 * A read-only relationship that links a pivot entity to the entity it was built from, which the
 * pivot definition names by id. The source side is the pivot entity's id field and the destination
 * is the original entity's id field, with the relationship typed one-to-many. The forward and
 * reverse directions are inner objects that read the enclosing instance's fields; the reverse one
 * swaps the two ends and reports the opposite type. Name and description come from a bundle
 * message, the setters and listener methods do nothing, and no property is editable.
 */
package com.beldetia.dif.pivot.impl;

import com.beldetia.dif.db.api.DBItemHandle;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.pivot.impl.entity.DBEntityPivotImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.VirtualRelationshipCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

/** Virtual relationship from the pivot entity to the original entity. */
public final class PivotingRelationship implements DFRelationship, VirtualRelationshipCapability {

    /**
     * The type string that getType reports for every instance.
     */
    public final static String TYPE_ID = "IJC_Default_Implementation_v1_PivotingRelationship";

    private final String id;
    private final DFSchema schema;
    private final DFField destField;
    private final DFRelationship.Direction forward;
    private final DFRelationship.Direction reverse;
    private final DFRelationship.Type type;
    /**
     * The only non-final field; it is created on the first getHandle call and then cached.
     */
    private DFItem.Handle<DFRelationship> handle;
    private final DFEntity entity;
    private final String name;

    public static final PivotingRelationship create(DBEntityPivotImpl entity) {
        return new PivotingRelationship(entity);
    }

    private PivotingRelationship(DBEntityPivotImpl entity) {
        this.id = entity.getEntityDefinition().getRelationshipId();
        this.schema = entity.getSchema();
        this.entity = entity;
        DBEntityAbstractImpl originalEntity = Pivoting.getOriginalEntity(entity);
        // The original entity's id field is captured once, while the source field is read from the
        // pivot entity on each call.
        this.destField = originalEntity.getIdField();
        this.type = DFRelationship.Type.ONE_TO_MANY;
        this.forward = new DirectionImpl(true);
        this.reverse = new DirectionImpl(false);
        this.name = createName(entity.getName(), originalEntity.getName());
    }

    public static String createName(String pivotEntityName, String originalEntityName) {
        return NbBundle.getMessage(PivotingRelationship.class, "NAME_PivotingRelationship",
                pivotEntityName, originalEntityName); // NOI18N
    }

    public DFField getSourceField() {
        return entity.getIdField();
    }

    public DFRelationship.Direction getForward() {
        return forward;
    }

    public DFRelationship.Direction getReverse() {
        return reverse;
    }

    public DFRelationship.Type getRelationshipType() {
        return type;
    }

    public DFItem.Handle<DFRelationship> getHandle() {
        if (handle == null) {
            // A handle can only be built inside a schema, since it is derived from the schema's
            // handle.
            if (schema == null) {
                throw new IllegalStateException("Not a part of a schema");
            }
            this.handle = (DFItem.Handle) DBItemHandle.create(schema.getHandle(), this);
        }
        return handle;
    }

    public String getId() {
        return id;
    }

    public DFSchema getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /**
     * Renaming is ignored; the name is fixed at construction.
     */
    public void setName(String name, DFEnvironmentRW env) {
    }

    public String getDescription() {
        // The description is the same text as the name.
        return name;
    }

    public void setDescription(String description, DFEnvironmentRW env) {
    }

    public String getType() {
        return TYPE_ID;
    }

    public List<DFCapability> getCapabilities() {
        // The relationship is its own only capability, which exposes it as
        // VirtualRelationshipCapability.
        return Collections.<DFCapability>singletonList(this);
    }

    public boolean isValid() {
        // Valid only while the schema is valid and still lists a relationship under this id.
        return schema.isValid() && (schema.getRelationships().findItemById(id) != null);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    public boolean isPropertyEditable(String propertyName) {
        return false;
    }

    private final class DirectionImpl implements DFRelationship.Direction {

        private final boolean forward;

        DirectionImpl(boolean forward) {
            this.forward = forward;
        }

        public DFField getSrcField() {
            // Forward runs from the pivot entity's id field to the original's; reverse swaps the
            // two.
            return forward ? getSourceField() : destField;
        }

        public DFField getDestField() {
            return forward ? destField : getSourceField();
        }

        public DFRelationship.Type getType() {
            // For example, forward reports ONE_TO_MANY and reverse reports whatever getOppositeWay
            // returns for it.
            return forward ? type : type.getOppositeWay();
        }

        public DFRelationship getOwner() {
            return PivotingRelationship.this;
        }

        public boolean isForward() {
            return forward;
        }
    }
}
