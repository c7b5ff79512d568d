package com.beldetia.dif.db.spi.view;

import com.beldetia.dif.db.api.view.ViewsContainer;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.im.df.api.ddl.DFView;

/**
 * Marker interface, only for NewTypes in the area of Views
 */
public interface ViewNewTypeProvider extends NewTypeProvider<DFView, ViewsContainer> {
}
