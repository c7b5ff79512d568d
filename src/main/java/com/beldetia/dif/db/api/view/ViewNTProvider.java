/*
 * Registered through the NetBeans lookup as a ViewNewTypeProvider, it offers exactly one new type
 * for a views container: a fresh ViewNT bound to that container on each call.
 */
package com.beldetia.dif.db.api.view;

import com.beldetia.dif.db.spi.view.ViewNewTypeProvider;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/** Offers views of data trees. */
@ServiceProvider(service = ViewNewTypeProvider.class)
public final class ViewNTProvider implements ViewNewTypeProvider {

    @Override
    public List<DFNewType<DFView>> getNewTypes(ViewsContainer parent) {
        // A new ViewNT per call, so separate calls never share one options object.
        return Collections.<DFNewType<DFView>>singletonList(new ViewNT(parent));
    }
}
