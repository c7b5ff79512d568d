/*
 * A relationship between two fields of a database schema, of one DFRelationship type. It is set up
 * in steps: createInstance, then init to set the fields and the type and register a capability,
 * then initConstraints for the foreign-key names, then initJoinTable (many-to-many only), then
 * connectExisting to match join-table column names to the table's own spelling. Two DirectionImpl
 * views show the relationship from each end. getXmlBean packs the state into a RelationshipInfo,
 * and RelUpdater turns name, description and extended-attribute changes into update operations
 * applied through the schema.
 */
package com.beldetia.dif.db.api.relationship;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementace vztahu v DBDF.
 *
 *
 */
public final class DBRelationship extends DBItemAbstractImpl implements DFRelationship, DBRelationshipCapability {

    /**
     * Cast from the schema given at construction; used to look up join-table info and to send
     * supplemental-table notifications.
     */
    private DBSchemaImpl schemaImpl;
    private DFField srcField;
    private DFField destField;
    private DFRelationship.Type type;
    /**
     * Created by init: index 0 is the forward view and index 1 the reverse, so getForward and
     * getReverse need init to have run.
     */
    private DirectionImpl[] directions;
    /**
     * Stays null unless initJoinTable was called; getXmlBean adds join-table data only when it is
     * set.
     */
    private SchemaQualifiedName joinTable;
    /**
     * Join-table columns for the source side, one per column of the source field as initJoinTable
     * asserts; the destination list works the same way.
     */
    private List<String> srcColumnNames;
    private List<String> dstColumnNames;
    private SchemaQualifiedName fkNameReverse;
    private SchemaQualifiedName fkName;
    /**
     * Non-null only for MANY_TO_MANY, set in init; getFKNameReverse uses it to decide whether to
     * return the reverse key.
     */
    private DBRelationshipMtoN mToNCapability;

    private DTOConstraint constraint;
    private DTOConstraint constraintReverse;

    private DBRelationship(DFSchema schema, String id, String name, String desc) {
        super(id, name, desc);
        schemaImpl = (DBSchemaImpl) schema;
    }

    @Override
    protected DBSchemaImpl getSchemaImpl() {
        return super.getSchemaImpl();
    }

    public static DBRelationship createInstance(DFSchema schema,
            String id, String name, String desc) {
        return new DBRelationship(schema, id, name, desc);
    }

    @Override
    public DFItem.Handle<DFRelationship> getHandle() {
        return doGetHandle();
    }

    @Override
    public DFRelationship.Type getRelationshipType() {
        return type;
    }

    /**
     * Registers the inner MNC for many-to-many relationships and this object for every other type,
     * so callers find a different capability object depending on the type.
     */
    public void init(DFField srcField, DFField destField, Type type, boolean deleteCascade) {
        this.srcField = srcField;
        this.destField = destField;
        this.type = type;
        directions = new DirectionImpl[]{new DirectionImpl(true), new DirectionImpl(false)};
        if (type == Type.MANY_TO_MANY) {
            addCapability(mToNCapability = new MNC());
        } else {
            addCapability(this);
        }
    }

    /**
     * Leaves fkNameReverse unchanged, which stays null unless the two-argument form is used.
     */
    public void initConstraints(SchemaQualifiedName fkName) {
        this.fkName = fkName;
    }

    public void initConstraints(SchemaQualifiedName fkName, SchemaQualifiedName fkReverse) {
        this.fkName = fkName;
        this.fkNameReverse = fkReverse;
    }

    /**
     * The asserts run only with assertions enabled and require init to have set MANY_TO_MANY
     * first; for example, a source field with two columns must come with two source column names.
     */
    public void initJoinTable(SchemaQualifiedName joinTable, List<String> srcColumnNames, List<String> dstColumnNames) {
        assert type == Type.MANY_TO_MANY;
        DBFieldCapability srcDbField = DIFUtilities.findCapability(srcField, DBFieldCapability.class);
        DBFieldCapability dstDbField = DIFUtilities.findCapability(destField, DBFieldCapability.class);
        assert srcDbField != null && dstDbField != null;
        assert srcDbField.getColumns().size() == srcColumnNames.size();
        assert dstDbField.getColumns().size() == dstColumnNames.size();

        this.joinTable = joinTable;
        this.srcColumnNames = srcColumnNames;
        this.dstColumnNames = dstColumnNames;
    }

    public void connectExisting(DFEnvironmentRW env) {
        // Nothing changes when there is no join table or the schema has no info for it; then the
        // names stay as given.
        if (joinTable != null) {
            DBTableInfo ti = schemaImpl.getTableInfo(joinTable);
            if (ti != null) {
                //odstranim case-sensitive problemy
                srcColumnNames = fixupColumnNames(srcColumnNames, ti);
                dstColumnNames = fixupColumnNames(dstColumnNames, ti);
            }
        }
    }

    /**
     * Each name is replaced by the stored name of the column that ti.getColumn finds, so if a
     * lookup of "id" finds a column stored as "ID", the result holds "ID". Names with no match are
     * kept as they are, and order and count stay the same.
     */
    private List<String> fixupColumnNames(List<String> names, DBTableInfo ti) {
        List<String> result = new ArrayList<String>();
        for (String n : names) {
            DBColInfo tci = ti.getColumn(n);
            if (tci != null) {
                result.add(tci.getColumnName());
            } else {
                result.add(n);
            }
        }
        return result;
    }

    @Override
    public void activateItem() {
        super.activateItem();
        // Only many-to-many relationships send the schema's supplemental-table notification, both
        // here and on invalidation.
        if (getRelationshipType() == Type.MANY_TO_MANY) {
            schemaImpl.notifySupplementalTablesChanged();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (getRelationshipType() == Type.MANY_TO_MANY) {
            schemaImpl.notifySupplementalTablesChanged();
        }
    }

    @Override
    public DFSchema getSchema() {
        return schemaImpl;
    }

    @Override
    public Direction getForward() {
        return directions[0];
    }

    public Direction getReverse() {
        return directions[1];
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v2_DBStandardRelationship";
    }

    public List<String> getSrcColumnNames() {
        return srcColumnNames;
    }

    public List<String> getDestColumnNames() {
        return dstColumnNames;
    }

    public void setJoinTableName(final String name, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("NYI");
    }

    /**
     * May return null.
     */
    public SchemaQualifiedName getJoinTable() {
        return joinTable;
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        // The validator checks the name against all relationships of the schema, with the current
        // name passed along.
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.RELATIONSHIP, getSchema().getRelationships(), getName());
    }

    //fk pro foward direction
    public SchemaQualifiedName getFkName() {
        return fkName;
    }

    //fk z destkeho do zdrojoveho objektu
    public SchemaQualifiedName getFKNameReverse() {
        // For types other than many-to-many this returns null even when initConstraints set a
        // reverse name.
        return mToNCapability == null ? null : fkNameReverse;
    }

    @Override
    protected void addCommaSeparatedPropsForToString(StringBuilder sb) {
        super.addCommaSeparatedPropsForToString(sb);
        // Reads srcField and destField directly, so it needs init to have run.
        sb.append(",src=").append(srcField.getName());
        sb.append(",dst=").append(destField.getName());
        sb.append(",fk=").append(fkName);
        sb.append(",fkReverse=").append(fkNameReverse);
        if (type == Type.MANY_TO_MANY) {
            sb.append(", joinTable").append(getJoinTable());
            sb.append(", srcColumns=").append(srcColumnNames);
            sb.append(", dstColumns=").append(dstColumnNames);
        }
    }

    /**
     * Many-to-many capability that forwards every call to the outer relationship. The join-table
     * schema and name are null when no join table is set, and getDestFKName reads fkNameReverse
     * directly, without the type check in getFKNameReverse.
     */
    private class MNC implements DBRelationshipMtoN {

        public boolean isPropertyEditable(String propertyName) {
            return DBRelationship.this.isPropertyEditable(propertyName);
        }

        @Override
        public String getJoinTableSchema() {
            SchemaQualifiedName table = DBRelationship.this.getJoinTable();
            return table == null ? null : table.getSchema();
        }

        @Override
        public String getJoinTableName() {
            SchemaQualifiedName table = DBRelationship.this.getJoinTable();
            return table == null ? null : table.getTable();
        }

        public void setJoinTableName(String name, DFEnvironmentRW env) {
            DBRelationship.this.setJoinTableName(name, env);
        }

        public List<String> getSrcColumnNames() {
            return DBRelationship.this.getSrcColumnNames();
        }

        public List<String> getDestColumnNames() {
            return DBRelationship.this.getDestColumnNames();
        }

        public SchemaQualifiedName getSourceFKName() {
            return DBRelationship.this.fkName;
        }

        public SchemaQualifiedName getDestFKName() {
            return DBRelationship.this.fkNameReverse;
        }

        public SchemaQualifiedName getFkName() {
            return getSourceFKName();
        }
    }

    /**
     * A view from one end: forward returns the fields and type as stored, while reverse swaps
     * source and destination and uses type.getOppositeWay(). For a relationship from field A to
     * field B, the reverse view has source B and destination A.
     */
    private class DirectionImpl implements Direction {

        boolean forward;

        public DirectionImpl(boolean forward) {
            this.forward = forward;
        }

        @Override
        public DFField getSrcField() {
            return forward ? srcField : destField;
        }

        @Override
        public DFField getDestField() {
            return forward ? destField : srcField;
        }

        @Override
        public DFRelationship.Type getType() {
            return forward ? type : type.getOppositeWay();
        }

        @Override
        public DFRelationship getOwner() {
            return DBRelationship.this;
        }

        public boolean isForward() {
            return forward;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder("DBRelationShip.DirectionImpl[");
            buf.append("forward=");
            buf.append(forward);
            buf.append(",rel=");
            buf.append(DBRelationship.this.toString());
            buf.append("]");
            return buf.toString();
        }
    }

    /**
     * Plain holder for a foreign-key name and its on-update and on-delete action strings.
     */
    public static class DTOConstraint {

        private String fkName;
        private String onUpdateAction;
        private String onDeleteAction;

        public DTOConstraint() {
        }

        public DTOConstraint(final String fkName, final String onUpdateAction, final String onDeleteAction) {
            this.fkName = fkName;
            this.onUpdateAction = onUpdateAction;
            this.onDeleteAction = onDeleteAction;
        }

        public final String getFkName() {
            return fkName;
        }

        public final void setFkName(String fkName) {
            this.fkName = fkName;
        }

        public final String getOnUpdateAction() {
            return onUpdateAction;
        }

        public final void setOnUpdateAction(String onUpdateAction) {
            this.onUpdateAction = onUpdateAction;
        }

        public final String getOnDeleteAction() {
            return onDeleteAction;
        }

        public final void setOnDeleteAction(String onDeleteAction) {
            this.onDeleteAction = onDeleteAction;
        }
    }

    @Override
    public ItemPersistentInfo getXmlBean() {
        com.im.ijcs.api.ddl.dto.RelationshipInfo.RelationshipType relType = getRelationshipType().getServerAPIConstant();
        com.im.ijcs.api.ddl.dto.RelationshipInfo.JoinTableDTO jt = null;
        // The join-table DTO carries both foreign-key names, so it is built only when a join table
        // is set, and the relationship info itself carries only the forward key.
        if (joinTable != null) {
            jt = new com.im.ijcs.api.ddl.dto.RelationshipInfo.JoinTableDTO(
                    srcColumnNames, dstColumnNames,
                    joinTable.getSchema(), joinTable.getTable(),
                    // v mtn, forward je ref name
                    fkName.getSchema(), fkName.getTable(), fkNameReverse.getSchema(), fkNameReverse.getTable());
        }

        // Entity ids come from each field's entity and field ids from the fields, so the DTO
        // refers to both ends by id.
        final com.im.ijcs.api.ddl.dto.RelationshipInfo info
                = new com.im.ijcs.api.ddl.dto.RelationshipInfo(getType(),
                        getName(), getId(), relType,
                        srcField.getEntity().getId(), srcField.getId(),
                        destField.getEntity().getId(), destField.getId(),
                        // v mtn, forward je ref name
                        getFkName().getSchema(), getFkName().getTable(),
                        jt, getDescription(), InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));
        return info;
    }

    @Override
    public AbstractUpdater createUpdater() {
        return new RelUpdater();
    }

    private final class RelUpdater extends AbstractUpdater {

        /**
         * Needs a lock in the environment and throws IllegalStateException without one. Name and
         * description changes are merged into one old/new pair built from a single getXmlBean
         * call: when both changed, newInfo = old.updateName(n).updateDescription(d), which gives
         * one operation.
         */
        @Override
        public final void execute(DFEnvironmentRW env) {
            if (env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }

            List<OperationDefinition> ops = new ArrayList<OperationDefinition>();

            RelationshipInfo oldInfo = null;
            RelationshipInfo newInfo = null;

            if (updatedProps.contains("name")) {
                oldInfo = (RelationshipInfo) getXmlBean();
                newInfo = oldInfo.updateName(newName);
            }

            if (updatedProps.contains("description")) {
                oldInfo = oldInfo == null ? (RelationshipInfo) getXmlBean() : oldInfo;
                newInfo = (newInfo == null ? oldInfo : newInfo).updateDescription(newDescription);
            }

            // The extended-attribute operation is built from a fresh bean, so it holds no pending
            // name or description change. It is added to the list before that operation, and
            // within it an added or updated attribute is applied before a deleted one.
            if (updatedProps.contains("xAttributes")) {
                RelationshipInfo oldBean = (RelationshipInfo) getXmlBean();
                RelationshipInfo newBean = new RelationshipInfo(oldBean);

                if (newXAttrName != null && newXAttrValue != null) {
                    List<PropInfo> props = PropInfo.addOrUpdateProperty(newBean.getXAttributes(), newXAttrName, newXAttrValue);
                    newBean = newBean.updateXAttributes(props);
                }

                if (deletedXAttrName != null) {
                    List<PropInfo> props = PropInfo.removeProperty(newBean.getXAttributes(), deletedXAttrName);
                    newBean = newBean.updateXAttributes(props);
                }

                ops.add(OperationDefinitionFactory.updateRelationship(getSchema().getId(), oldBean, newBean));
            }

            if (newInfo != null) {
                ops.add(OperationDefinitionFactory.updateRelationship(
                        getSchema().getId(), oldInfo, newInfo));
            }

            // All collected operations go to the schema in one call, and nothing is sent when no
            // tracked property changed.
            if (ops.size() > 0) {
                getSchemaImpl().applyOperations(ops, env);
            }
        }
    }
}
