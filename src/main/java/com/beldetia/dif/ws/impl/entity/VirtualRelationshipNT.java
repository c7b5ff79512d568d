package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.DFNewTypeChangeProcessor;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.relationship.DBRelationshipsContainer;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Creates virtual relationships in a schema in two stages. create checks the DDL lock and the
 * options, sends one addRelationship operation through schemaImpl.applyOperations and returns the
 * built item. applyChangeToModel turns a stored RelationshipInfo back into a VirtualRelationship
 * by finding its end fields and registering it with the schema. The options object is created on
 * first use and reused by later calls.
 */
public class VirtualRelationshipNT
        implements DFNewType<DFRelationship>,
        DFNewTypeChangeProcessor<DFRelationship, RelationshipInfo> {

    private final DBSchemaImpl schemaImpl;
    private VirtualRelationshipNTO options;
        public VirtualRelationshipNT(final DBRelationshipsContainer container) {
            // Only the schema is kept; the options are created later from its relationships
            // container.
            this.schemaImpl = container.getSchemaImpl();
        }@Override
        public String getName() {
            return NbBundle.getMessage(VirtualRelationshipNT.class, "NAME_NewRelationship");
        }

        @Override
        public List<Class> getCapabilityTypes() {
            return Collections.emptyList();
        }

        @Override
        public String getType() {
            return VirtualRelationship.TYPE_ID;
        }

        @Override
        public boolean isForAddingExistingItem() {
            return false;
        }

        @Override
        public VirtualRelationshipNTO getOptions() {
            // Built once, so every later call works on the same options.
            if (options == null) {
                options = new VirtualRelationshipNTO(schemaImpl.getRelationships());
            }
            return options;
        }

        @Override
        public boolean isForCreatingSingleItem() {
            return true;
        }

        @Override
        public Collection<DFRelationship> create(DFEnvironmentRW env) {
            // The lock is tested first, then the options are checked; invalid options throw
            // IllegalStateException with their own error message before any operation is built.
            DBLockingUtilities.testDDLLock(schemaImpl, env);
            if(!getOptions().isValid()){
                throw new IllegalStateException(getOptions().getErrorMessage());
            }
            final List<OperationDefinition> ops = new ArrayList<>();
            final String id = createOperations(ops);
            Map<String, DFItem> instances = schemaImpl.applyOperations(ops, env);
            // applyOperations returns the items keyed by id; the GUID from createOperations picks
            // out the new relationship.
            return Collections.singleton((DFRelationship) instances.get(id));
        }

        private String createOperations(List<OperationDefinition> ops) {
            //prepare the fields of the new relationship
             String relationshipID = Utils.createGuid();
             String schemaID = schemaImpl.getId();
             String name = getOptions().getNewDFItemName();
             String description = getOptions().getDescription();
             // The options' type is mapped to the server API constant stored in the operation.
             RelationshipInfo.RelationshipType relType = getOptions().getRelType().getServerAPIConstant();
             DFField srcField = getOptions().getSrcField();
             // The entity ids come from each field's owning entity, so both fields must already
             // belong to entities.
             String srcEntityID = srcField.getEntity().getId();
             String srcFieldID = srcField.getId();
             DFField dstField = getOptions().getDstField();
             String destEntityID = dstField.getEntity().getId();
             String destFieldID = dstField.getId();
             String typeID = VirtualRelationship.TYPE_ID;

             OperationDefinition addRelationship = OperationDefinitionFactory.addRelationship(schemaID,
                relationshipID, name, description,
                typeID, relType, srcEntityID, srcFieldID, destEntityID, destFieldID, null, null, null, null, null);

            ops.add(addRelationship);
            // The generated id is returned so that create can pick the built relationship out of
            // the results.
            return relationshipID;
        }

    @Override
    public DFRelationship applyChangeToModel(RelationshipInfo info, DFEnvironmentRW env) {
        DFField srcField = getField(schemaImpl, info.getSrcEntityId(), info.getSrcFieldId());
        // A field missing from its entity throws IllegalStateException with the message srcField;
        // the dstField check below works the same way.
        Preconditions.checkState(srcField != null, "srcField");
        DFField dstField = getField(schemaImpl, info.getDstEntityId(), info.getDstFieldId());
        Preconditions.checkState(dstField != null, "dstField");
        // The type is converted by constant name, so the DTO's relationship type needs a
        // DFRelationship.Type constant with the same name, or valueOf throws
        // IllegalArgumentException.
        DFRelationship.Type relType = DFRelationship.Type.valueOf(info.getRelationshipType().name());
        VirtualRelationship rel = 
                new VirtualRelationship(schemaImpl, info.getId(),info.getName(),info.getDescription(),srcField,dstField,relType);
        // Registered with the schema's relationship access, using the caller's environment, before
        // it is returned.
        schemaImpl.getRelationshipAccess().registerItem(rel, true, env);
        return rel;
    }

    private static DFField getField(DBSchemaImpl schemaImpl, String entityId, String fieldId) {
        DFEntity entity = schemaImpl.getEntities().findItemById(entityId);
        // The field is looked up by id within the entity found by the entity id.
        return entity.getFields().findItemById(fieldId);
    }

}
