package com.beldetia.dif.db.spi.relationship;

import com.beldetia.dif.db.api.relationship.DBRelationshipsContainer;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.im.df.api.ddl.DFRelationship;

/**
 * A Service Provider only for finding available relationship definition modules for adding relationship in the API model.
 */
public interface RelationshipNewTypeProvider extends NewTypeProvider<DFRelationship, DBRelationshipsContainer> {
}
