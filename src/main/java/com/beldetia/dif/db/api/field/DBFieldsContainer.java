/*
 * Holds the fields of one entity and handles their removal. remove first checks the DDL lock and
 * refuses fields the base class or the entity protects. It then removes each relationship using
 * the field directly through the schema's relationship container. After that it queues, in one
 * list, the deletions of dependent lists, then dependent fields, then the field itself, and
 * applies that list to the schema in a single call. New registrations are reported to the entity
 * accessor before events fire.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.accessor.DBEntityAccessor;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.list.ListImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.internal.NewTypeProviders;
import com.beldetia.dif.db.spi.field.FieldNewTypeProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public final class DBFieldsContainer extends DFContainerAbstractImpl<DFField> {

    private static final Logger logger = Logger.getLogger(DBFieldsContainer.class.getName());
    private final DBEntityAbstractImpl entityImpl;

    public DBFieldsContainer(DBEntityAbstractImpl entityImpl) {
        super(entityImpl);
        this.entityImpl = entityImpl;
    }

    @Override
    public String getItemsPropertyName() {
        return "fields";
    }
    
    @Override
    public List<DFNewType<DFField>> getNewTypes() {
        return NewTypeProviders.getNewTypes(FieldNewTypeProvider.class, this);
    }

    @Override
    public void remove(DFField field, boolean destroyArtifacts, DFEnvironmentRW env) {
        // Checked before any relationship or operation is touched, so a missing lock fails before
        // anything changes.
        DBLockingUtilities.testDDLLock(field, env);
  
        if (!isDeleteAllowed(field)) {
            throw new IllegalArgumentException("Deletion of field " + field.getName() + " not permitted");
        }
        
        final List<DFRelationship> rels = DIFUtilities.findUsages(field);
        final DFContainer<DFRelationship> relsContainer = DFSchemas.find(field).getRelationships();
        // Relationships are removed one by one right away and are not part of the batched
        // operations applied at the end.
        for (DFRelationship r : rels) { 
            relsContainer.remove(r, destroyArtifacts, env);
        }
        
        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();

        List<DFField> fieldAsList = Collections.singletonList(field);
        List<DFList> lists = DIFUtilities.findDependentLists(fieldAsList);
        // List deletions are queued ahead of every field deletion in the batch. The cast assumes
        // each dependent list is a ListImpl.
        for (DFList l : lists) {
            ops.add(OperationDefinitionFactory.deleteList(l.getEntity().getSchema().getId(), l.getEntity().getId(), ((ListImpl) l).getXmlBean()));
        }
        
        
        Collection<? extends DFField> dependentFields = DFFields.findDependentFields(fieldAsList);
        for (DFField f : dependentFields) {
            deleteField(f, ops, destroyArtifacts);
        }

        // The field itself is queued last, after the fields that depend on it.
        deleteField(field, ops, destroyArtifacts);
        
        entityImpl.getSchemaImpl().applyOperations(ops, env);
    }

    private void deleteField(DFField field, List<OperationDefinition> ops, boolean destroyArtifacts) {
        // Fields that are not FieldAbstract add no operation and are skipped without notice.
        if (field instanceof FieldAbstract) {
            ((FieldAbstract) field).removeField(ops, destroyArtifacts);
        }
    }
    
    public DBEntityAbstractImpl getEntityImpl() {
        return entityImpl;
    }
    
    @Override
    public boolean isDeleteAllowed(DFField field) {
        // Mandatory fields of the entity can never be removed, even when the base class would
        // allow it.
        return super.isDeleteAllowed(field) && !getEntityImpl().isMandatoryField(field);
    }

    @Override
    protected void afterRegistrationBeforeFiringEvents(DFField field, DFEnvironmentRW env) {
        DBEntityAccessor.getDefault().fieldRegistered(getEntityImpl(), field, env);
    }
}
