package com.beldetia.dif.db.api.relationship;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFRelationship;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

/**
 * The service provider interface for relationship factory.
 * 
 * Can be implemented by various modules
 * 
 */
public interface RelationshipFromDTOProvider {
	/**
	 * Builds a relationship for the given schema from its DTO form.
	 */
	DFRelationship create(DBSchemaImpl schema, RelationshipInfo info, DFEnvironmentRW env);
}
