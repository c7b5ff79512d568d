/*
 * Collects the choices for a new virtual relationship: source field, destination field and
 * relationship type. The constructor and both field setters rerun updateStatus, which keeps the
 * valid flag and error message current. The check passes only when both fields are set, lie in
 * different entities and have the same field class. The relationship type is not part of that
 * check.
 */
package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.relationship.DBRelationshipsContainer;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import org.openide.util.NbBundle;

public class VirtualRelationshipNTO
        extends SingleDFItemNTO<DFRelationship>
        implements DFNewTypeWellKnownOptions.NewRelationship {

    private DFField srcField;
    private DFField dstField;
    /** One-to-one until another type is chosen: it reads the same from both ends. */
    private DFRelationship.Type relType = DFRelationship.Type.ONE_TO_ONE;

    public VirtualRelationshipNTO(DFContainer<DFRelationship> parentContainer) {
        super(parentContainer, DBNameUtils.VType.RELATIONSHIP,
                NbBundle.getMessage(VirtualRelationshipNTO.class, "NAME_Relationship"));
        // A fresh object has no fields, so unless the base check already failed it starts invalid
        // with the missing-source message.
        updateStatus();
    }

    public DBSchemaImpl getSchema() {
        return ((DBRelationshipsContainer)getParentContainer()).getSchemaImpl();
    }

    public DFField getSrcField() {
        return srcField;
    }

    public void setSrcField(DFField srcField) {
        this.srcField = srcField;
        updateStatus();
    }

    public DFField getDstField() {
        return dstField;
    }

    public void setDstField(DFField dstField) {
        this.dstField = dstField;
        updateStatus();
    }

    public DFRelationship.Type getRelType() {
        return relType;
    }

    public void setRelType(DFRelationship.Type relType) {
        this.relType = relType;
    }

    public void setCreateConstraints(boolean create) {
    }

    public boolean isCreateConstraints() {
        return false;
    }

    @Override
    protected void updateStatus() {
        // If the base checks fail, their message stays and the field checks are skipped.
        super.updateStatus();
        if (!isValid()) {
            return;
        }
        // Only the first failing check sets a message; for example, fields A.x and A.y of one
        // entity A give the loopback message. Entities are compared by reference.
        if (srcField == null) {
            setErrorMessage(NbBundle.getMessage(VirtualRelationshipNTO.class,
                    "MSG_Relationship_SourceFieldNotSet"));
        } else if (dstField == null) {
            setErrorMessage(NbBundle.getMessage(VirtualRelationshipNTO.class,
                    "MSG_Relationship_DestFieldNotSet"));
        } else if (srcField.getEntity() == dstField.getEntity()) {
            setErrorMessage(NbBundle.getMessage(VirtualRelationshipNTO.class,
                    "MSG_Relationship_EntityLoopback"));
        }
        if (getErrorMessage() != null) {
            setValid(false);
            return;
        }
        // Both fields are non-null here, since a missing one set an error and returned above.
        if (!srcField.getFieldClass().equals(dstField.getFieldClass())) {
            setErrorMessage(NbBundle.getMessage(VirtualRelationshipNTO.class,
                    "MSG_Relationship_Incompatible_Fields"));
            setValid(false);
        }
    }
}
