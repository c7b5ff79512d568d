/*
 * Registered in the lookup as a relationship new-type provider. Each call returns a one-element
 * list holding a new DBRelationshipNT for the given container, so each call makes a fresh type
 * with its own options.
 */
package com.beldetia.dif.db.api.relationship;

import com.beldetia.dif.db.spi.relationship.RelationshipNewTypeProvider;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/** Offers relationships between entities over tables. */
@ServiceProvider(service = RelationshipNewTypeProvider.class)
public final class DBRelationshipNewTypeProvider implements RelationshipNewTypeProvider {

    @Override
    public List<DFNewType<DFRelationship>> getNewTypes(DBRelationshipsContainer parent) {
        return Collections.<DFNewType<DFRelationship>>singletonList(new DBRelationshipNT(parent));
    }
}
