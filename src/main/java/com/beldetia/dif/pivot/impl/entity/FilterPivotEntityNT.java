/*
 * Narrows a list of new-entity types to the ones that create a new pivot entity. It keeps each
 * type whose type string Pivoting recognizes as a pivot type and that is not for adding an
 * existing item. A null input gives an empty list, and the result is unmodifiable and keeps the
 * input order.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.pivot.impl.Pivoting;
import com.beldetia.dif.pivot.spi.AbstractFilterPivotEntityNT;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

public class FilterPivotEntityNT extends AbstractFilterPivotEntityNT {

    public List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes) {
        final List<DFNewType<DFEntity>> ret = Lists.newArrayList();
        if (newTypes != null) {
            for (DFNewType<DFEntity> newType : newTypes) {
                if (!newType.isForAddingExistingItem()
                        && Pivoting.isPivotEntity(newType.getType())) {
                    ret.add(newType);
                }
            }
        }
        return Collections.<DFNewType<DFEntity>>unmodifiableList(ret);
    }

}
