/*
 * Holds a database schema's entities and removes each one together with what refers to it. Removal
 * checks the DDL lock and delete permission, then deletes data trees rooted at the entity, cuts
 * branches where it appears below a root, removes relationships using it, and finally applies
 * schema operations that delete the entity and, when asked, its database objects.
 */
package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.internal.NewTypeProviders;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class DBEntitiesContainer extends DFContainerAbstractImpl<DFEntity> {

    private static final Logger LOG = Logger.getLogger(DBEntitiesContainer.class.getName());

    private DBSchemaImpl schemaImpl;

    public DBEntitiesContainer(DBSchemaImpl schemaImpl) {
        super(schemaImpl);
        this.schemaImpl = schemaImpl;
    }

    @Override
    public List<DFNewType<DFEntity>> getNewTypes() {
        return NewTypeProviders.getNewTypes(EntityNewTypeProvider.class, this);
    }

    @Override
    public void remove(DFEntity entity, boolean destroyArtifacts, DFEnvironmentRW env) {
        // The lock check comes first, before any usage is removed.
        DBLockingUtilities.testDDLLock(entity, env);

        if (!isDeleteAllowed(entity)) {
            throw new IllegalArgumentException(NbBundle.getMessage(DBEntitiesContainer.class, "EXC_deletionOfEntNotPermitted",
                    new Object[]{entity.getName()}));
        }

        // delete all usages in data trees and in relationships
        List<DFDataTree.Vertex> vertexes = DIFUtilities.findUsagesInDataTrees(entity);
        for (DFDataTree.Vertex v : vertexes) {
            DFDataTree dt = v.getDataTree();
            // A root usage means the whole tree depends on the entity, so the tree is removed;
            // otherwise only the edge leading into the vertex is removed from its parent, dropping
            // that branch.
            if (dt.getRootVertex().equals(v)) {
                entity.getSchema().getDataTrees().remove(dt, destroyArtifacts, env);
            } else {
                DFDataTree.Edge e = v.getIncomingEdge();
                DFDataTree.Vertex origin = e.getOrigin();
                origin.removeEdge(e, env);
            }
        }
        List<DFRelationship> rels = DIFUtilities.findUsagesInRelationships(entity);
        DFContainer<DFRelationship> relsContainer = entity.getSchema().getRelationships();
        for (DFRelationship r : rels) {
            relsContainer.remove(r, destroyArtifacts, env);
        }

        // The entity must be a DBEntityAbstractImpl to supply its XML bean and table set.
        DBEntityAbstractImpl impl = (DBEntityAbstractImpl) entity;
        schemaImpl.applyOperations(deleteEntityDatabaseArtifacts(impl, destroyArtifacts), env);
    }

    private List<OperationDefinition> deleteEntityDatabaseArtifacts(DBEntityAbstractImpl entity, boolean deleteDatabaseArtifacts) {
        List<OperationDefinition> ops = new ArrayList<>();
        ops.add(OperationDefinitionFactory.deleteEntity(entity.getSchema().getId(), entity.getXmlBean()));
        // For virtual entities, or when artifacts are kept, only the entity definition is deleted.
        // Example: a non-virtual entity with a value generator and destroy set yields the entity
        // delete, the table set drop, then the generator's drop operations.
        if (deleteDatabaseArtifacts && !DFEntities.isVirtual(entity)) {
            TableSetInfo tsi = entity.getTableSetInfo();
            ops.add(OperationDefinitionFactory.dropTableSet(tsi));
            if (entity.getValueGenerator() != null) {
                entity.getValueGenerator().addDropArtifactsOperations(ops);
            }
        }
        return ops;
    }

    public DBSchemaImpl getSchemaImpl() {
        return schemaImpl;
    }

    @Override
    public String getItemsPropertyName() {
        return "entities";
    }
}
