/*
 * Holds the ends and type chosen for a new relationship and keeps a validity flag and error
 * message in step with them. The constructor and each setter rerun updateStatus, which applies the
 * base checks first and then the relationship rules.
 */
package com.beldetia.dif.db.api.relationship;

import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import org.openide.util.NbBundle;

/**
 * Options of a new database relationship: its ends and type. Many-to-one and one-to-one point
 * from any column field to the destination entity's id field (a foreign key); many-to-many joins
 * the id fields of two entities (a join table).
 */
public final class DBRelationshipNTO extends SingleDFItemNTO<DFRelationship>
        implements DFNewTypeWellKnownOptions.NewRelationship {

    private DFField srcField;
    private DFField dstField;
    /**
     * Many-to-one is the starting type.
     */
    private DFRelationship.Type relType = DFRelationship.Type.MANY_TO_ONE;

    public DBRelationshipNTO(DBRelationshipsContainer container) {
        super(container, DBNameUtils.VType.RELATIONSHIP, NbBundle.getMessage(DBRelationshipNTO.class, "NAME_Relationship"));
        updateStatus();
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
        updateStatus();
    }

    @Override
    protected void updateStatus() {
        super.updateStatus();
        // If the base checks already failed, their message is kept and the relationship rules are
        // not run.
        if (!isValid()) {
            return;
        }
        String msg = null;
        // Checks run in order and the first failing one sets the message key. For example, two
        // column fields with type one-to-many get the one-to-many message even if neither end is
        // an id field.
        if (srcField == null || dstField == null) {
            msg = "MSG_Relationship_FieldsNotSet";
        } else if (DIFUtilities.findCapability(srcField, DBFieldCapability.class) == null
                || DIFUtilities.findCapability(dstField, DBFieldCapability.class) == null) {
            msg = "MSG_Relationship_NotColumns";
        } else if (relType == DFRelationship.Type.ONE_TO_MANY) {
            msg = "MSG_Relationship_OneToMany";
        } else if (!dstField.equals(dstField.getEntity().getIdField())
                || relType == DFRelationship.Type.MANY_TO_MANY && !srcField.equals(srcField.getEntity().getIdField())) {
            msg = "MSG_Relationship_NotId";
        }
        setValid(msg == null);
        // The key is turned into a localized message only when a rule failed; a passing check
        // clears any earlier message.
        setErrorMessage(msg == null ? null : NbBundle.getMessage(DBRelationshipNTO.class, msg));
    }
}
