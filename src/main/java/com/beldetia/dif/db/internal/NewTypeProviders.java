/*
 * Collects the new types offered for one container by every provider registered in the default
 * Lookup under the given provider interface, keeping the order in which Lookup returns the
 * providers.
 */
package com.beldetia.dif.db.internal;

import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;

import java.util.List;

import org.openide.util.Lookup;

/**
 * Utilities for treating NewTypeProvider-s.
 */
public final class NewTypeProviders {

    private NewTypeProviders() {
    }

    public static <T extends DFItem, C extends DFContainerAbstractImpl<T>> List<DFNewType<T>> getNewTypes(Class<? extends NewTypeProvider<T, C>> providerClass
            , C container) {
        List<DFNewType<T>> result = Lists.newArrayList();
        // Each provider's list is appended as is, so duplicates across providers are kept; with no
        // registered providers the result is an empty list.
        for (NewTypeProvider<T, C> provider : Lookup.getDefault().lookupAll(providerClass)) {
            result.addAll(provider.getNewTypes(container));
        }
        return result;
    }
}
