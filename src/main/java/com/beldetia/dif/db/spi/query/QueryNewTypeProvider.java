/*
 * NewTypeProvider fixed to DFQuery items and the queries container, usable with
 * NewTypeProviders.getNewTypes.
 */
package com.beldetia.dif.db.spi.query;

import com.beldetia.dif.db.api.query.QueriesContainer;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.im.df.api.ddl.DFQuery;

public interface QueryNewTypeProvider extends NewTypeProvider<DFQuery, QueriesContainer> {
}
