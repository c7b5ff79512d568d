/*
 * Registered in the lookup as a query new-type provider; each call returns a one-element list
 * holding a new QueryNT for the given queries container.
 */
package com.beldetia.dif.db.api.query;

import com.beldetia.dif.db.spi.query.QueryNewTypeProvider;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/** Offers saved queries of data trees. */
@ServiceProvider(service = QueryNewTypeProvider.class)
public final class QueryNTProvider implements QueryNewTypeProvider {

    @Override
    public List<DFNewType<DFQuery>> getNewTypes(QueriesContainer parent) {
        return Collections.<DFNewType<DFQuery>>singletonList(new QueryNT(parent));
    }
}
