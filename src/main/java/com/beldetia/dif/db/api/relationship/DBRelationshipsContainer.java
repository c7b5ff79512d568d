/*
 * Holds a schema's relationships and turns their removal into schema operations. Removing one
 * first detaches every data tree edge that uses it. It then applies one batch of operations
 * through the owning DBSchemaImpl: a delete of the relationship metadata and, when database
 * artefacts are to be destroyed, a drop of the backing foreign key or join table set. New
 * relationship types come from the registered RelationshipNewTypeProvider implementations.
 */
package com.beldetia.dif.db.api.relationship;

import com.beldetia.dif.db.accessor.DBSchemaAccessor;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.internal.NewTypeProviders;
import com.beldetia.dif.db.spi.relationship.RelationshipNewTypeProvider;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DBRelationshipsContainer extends DFContainerAbstractImpl<DFRelationship> {

	/**
	 * The owning schema: every removal is applied through it, and it is also the parent passed to
	 * the base container.
	 */
	private final DBSchemaImpl schemaImpl;

	public DBRelationshipsContainer(final DBSchemaImpl schemaImpl) {
		super(schemaImpl);
		this.schemaImpl = schemaImpl;
	}

	@Override
	public List<DFNewType<DFRelationship>> getNewTypes() {
		return NewTypeProviders.getNewTypes(RelationshipNewTypeProvider.class,
			this);
	}

	@Override
	public boolean isDeleteAllowed(final DFRelationship elementToRemove) {
		return true;
	}

	@Override
	public void remove(final DFRelationship elementToRemove,
			final boolean destroyArtefacts, final DFEnvironmentRW env) {
		if (!isDeleteAllowed(elementToRemove))
			throw new IllegalArgumentException("Cannot remove relationship " + elementToRemove.getName());
		// remove the data tree edges that use this relationship
		List<DFDataTree.Edge> edges = DIFUtilities.findUsages(elementToRemove);
		for (DFDataTree.Edge e : edges)
			e.getOrigin().removeEdge(e, env);
		// A DBRelationship already carries its RelationshipInfo and may own database objects. Any
		// other relationship is described afresh from its forward direction, and only its metadata
		// is deleted.
		if (elementToRemove instanceof DBRelationship) {
			schemaImpl.applyOperations(deleteRelationshipsArtifacts(
				(DBRelationship) elementToRemove, destroyArtefacts), env);
		} else {
			List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
			ops.add(OperationDefinitionFactory.deleteRelationship(
				schemaImpl.getId(), create(elementToRemove)));
			schemaImpl.applyOperations(ops, env);
		}
	}

	/**
	 * Describes the relationship from its forward direction's source and destination entities and
	 * fields. The type is mapped by enum constant name, so valueOf throws IllegalArgumentException
	 * if RelationshipInfo.RelationshipType has no constant of that name.
	 */
	private RelationshipInfo create(final DFRelationship rel) {
		return new RelationshipInfo(rel.getType(), rel.getName(), rel.getId(),
			RelationshipInfo.RelationshipType.valueOf(rel.getRelationshipType().name()), rel
				.getForward().getSrcField().getEntity().getId(), rel
				.getForward().getSrcField().getId(), rel.getForward()
				.getDestField().getEntity().getId(), rel.getForward()
				.getDestField().getId(), null, null, null, rel.getDescription(),
			Collections.emptyList());
	}

	private List<OperationDefinition> deleteRelationshipsArtifacts(
			final DBRelationship rel, final boolean deleteDatabaseArtifacts) {
		final List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
		ops.add(OperationDefinitionFactory.deleteRelationship(rel.getSchema()
			.getId(), (RelationshipInfo) rel.getXmlBean()));
		// The metadata delete is always the first operation; without deleteDatabaseArtifacts
		// nothing in the database itself is dropped.
		if (!deleteDatabaseArtifacts)
			return ops;
		final DFRelationship.Direction dir = rel.getForward();
		switch (dir.getType()) {
		case MANY_TO_ONE:
		case ONE_TO_ONE:
		case ONE_TO_MANY:
			// For key-based relationships the foreign key is looked up by name on the forward
			// direction's destination field; if it is not found, only the metadata delete is
			// applied.
			final SchemaQualifiedName fkName = rel.getFkName();
			final DFField field = dir.getDestField();
			DBForeignKeyInfo dBForeignKeyInfo = getDBForeignKeyInfo(fkName,
				field);
			if (dBForeignKeyInfo != null)
				ops.add(OperationDefinitionFactory
					.dropForeignKey(dBForeignKeyInfo));
			break;
		case MANY_TO_MANY:
			// A many-to-many relationship is backed by a join table, whose whole table set is
			// dropped.
			final TableSetInfo tableSetInfo = DBSchemaAccessor.getDefault()
				.getTableSetInfo(rel.getSchemaImpl(), rel.getJoinTable());
			ops.add(OperationDefinitionFactory.dropTableSet(tableSetInfo));
			break;
		default:
			throw new UnsupportedOperationException(
				"Can't drop relationship of type: " + dir.getType());
		}
		return ops;
	}

	private DBForeignKeyInfo getDBForeignKeyInfo(final SchemaQualifiedName fkName,
			final DFField srcField) {
		// With no foreign key name nothing is searched. Only the exported foreign keys of the
		// first table in the entity's table set are checked, matching both the key's schema and
		// its name, and the first match wins.
		if (fkName != null) {
			final TableSetInfo tableSetInfo = ((DBEntityAbstractImpl) srcField
				.getEntity()).getTableSetInfo();
			// we need to find the right one based on fkName
			for (DBForeignKeyInfo info : tableSetInfo.getTableInfos()[0]
				.getExportedFKInfo()) {
				if (fkName.equals(info.getFkSchemaName(), info.getFkName()))
					return info;
			}
		}
		return null;
	}

	public DBSchemaImpl getSchemaImpl() {
		return schemaImpl;
	}

	@Override
	public String getItemsPropertyName() {
		return "relationships";
	}

}
