package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.item.MissingItemException;
import com.beldetia.dif.db.api.relationship.RelationshipFromDTOProvider;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = RelationshipFromDTOProvider.class)
public class VirtualRelationshipFromDTO implements RelationshipFromDTOProvider
{


        /**
         * Create a virtual relationship, using the passed DTO {@link RelationshipInfo} object.
         * The physical fields referred to as end points of the relationship, and the entities bearing them
         * must be already created.
         * @param schema the schema in question
         * @param info the DTO object describing a virtual relationship
         * @param env destination of progress messages
         * @return null if unable to create DFRelationship from DTO. A DFRelationship object otherwise.
         */
    @Override
public DFRelationship create(DBSchemaImpl schema, RelationshipInfo info, DFEnvironmentRW env) {
        // Returns null for other implementation types so another provider can handle the DTO.
        if(!VirtualRelationship.TYPE_ID.equals(info.getImplType())){
            return null;
        }

        //get Entity based on srcEntityId of the DTO
        final String srcEntityId = info.getSrcEntityId();
        // Entities must already exist; a missing one throws MissingItemException naming its id.
        DFEntity srcEntity = findEntity(schema, srcEntityId, "MSG_SrcEntityMissing");
        //get Entity based on dstEntityId of the DTO
        final String dstEntityId = info.getDstEntityId();
        DFEntity dstEntity = findEntity(schema, dstEntityId, "MSG_DestEntityMissing");

            //get Field based on both the entity and the field-id of the DTO
        final String srcFieldId = info.getSrcFieldId();
        DFField srcField = findField(srcEntity, srcFieldId, "MSG_SrcFieldMissing");
            //get Field based on both the entity and the field-id of the DTO
        final String dstFieldId = info.getDstFieldId();
        DFField dstField = findField(dstEntity, dstFieldId, "MSG_DestFieldMissing");

        // The server relationship constant maps by enum name; a name missing from
        // DFRelationship.Type throws IllegalArgumentException.
        DFRelationship.Type relType = DFRelationship.Type.valueOf(info.getRelationshipType().name());
        return new VirtualRelationship(schema, info.getId(),info.getName(),info.getDescription(),srcField,dstField,relType);
    }
        /**
         * The message key takes the missing id as its parameter.
         */
        private static DFEntity findEntity(DFSchema schema,  String entityId, final String resName) {
        DFEntity entity = schema.getEntities().findItemById(entityId);
        if(entity==null){
            String msg = NbBundle.getMessage(VirtualRelationshipFromDTO.class, resName, entityId);
            throw new MissingItemException(msg);
        }
        return entity;
    }
        private static DFField findField(DFEntity entity,  String fieldId, final String resName) {
        DFField field = entity.getFields().findItemById(fieldId);
        if(field==null){
            String msg = NbBundle.getMessage(VirtualRelationshipFromDTO.class, resName, fieldId);
            throw new MissingItemException(msg);
        }
        return field;
    }
}
