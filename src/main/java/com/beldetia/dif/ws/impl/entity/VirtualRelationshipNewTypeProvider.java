/*
 * Registered as a RelationshipNewTypeProvider service through the NetBeans lookup, so a
 * relationships container can ask it for the relationship kinds it may create. Each call returns a
 * new list holding one VirtualRelationshipNT for that container.
 */
package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.relationship.DBRelationshipsContainer;
import com.beldetia.dif.db.spi.relationship.RelationshipNewTypeProvider;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = RelationshipNewTypeProvider.class)
public final class VirtualRelationshipNewTypeProvider
        implements RelationshipNewTypeProvider {

    @Override
    public List<DFNewType<DFRelationship>> getNewTypes(
            DBRelationshipsContainer relationshipsContainer) {
        List<DFNewType<DFRelationship>> list = new ArrayList<DFNewType<DFRelationship>>();
        list.add(new VirtualRelationshipNT(relationshipsContainer));
        return list;
    }
}
