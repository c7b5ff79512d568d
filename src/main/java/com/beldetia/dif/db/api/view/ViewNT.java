/*
 * Describes a new view under a data tree's views container, with the view's options holding a name
 * and a free text payload. createOptions and getParent tie the type to that container. createInfo
 * turns an id and options into a ViewConfigInfo that carries the payload. applyChangeToModel turns
 * such an info into a ViewImpl owned by the schema's current user and registers it in the same
 * container.
 */
package com.beldetia.dif.db.api.view;

import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.item.newtype.StoredItemNT;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import org.openide.util.NbBundle;

/** The new type of a view of a data tree, owned by the schema's user; it also builds the stored views. */
public final class ViewNT extends StoredItemNT<DFView, ViewConfigInfo, ViewNT.Options> {

    /**
     * The single source of the data tree, its schema and the parent, and the container that
     * receives each created view.
     */
    private final ViewsContainer container;

    public ViewNT(ViewsContainer container) {
        // The schema comes from the container's data tree, so the view type is bound to one schema
        // for its whole life.
        super(container.getDataTreeImpl().getSchemaImpl(), ViewImpl.TYPE, ModelChangeDescription.PhysicalType.VIEW);
        this.container = container;
    }

    @Override
    protected Options createOptions() {
        return new Options(container);
    }

    @Override
    protected DFItem getParent() {
        return container.getDataTreeImpl();
    }

    @Override
    protected ViewConfigInfo createInfo(String id, Options options) {
        // The base class's fill sets the common builder fields from the id and options, and the
        // payload from the options is then added unchanged, null included.
        return fill(ViewConfigInfo.builder(), id, options).setPayload(options.getPayload()).build();
    }

    @Override
    public DFView applyChangeToModel(ViewConfigInfo info, DFEnvironmentRW env) {
        // The owner is the schema's username at the moment of the change, not any value carried in
        // the info.
        ViewImpl view = new ViewImpl(container.getDataTreeImpl(), info, getSchemaImpl().getUsername());
        // The view is registered with the container, under the given environment, before it is
        // returned.
        container.registerItem(view, true, env);
        return view;
    }

    /** Options of a new view: its name and configuration. */
    public static final class Options extends SingleDFItemNTO<DFView> {

        private String payload;

        Options(ViewsContainer container) {
            super(container, DBNameUtils.VType.VIEW, NbBundle.getMessage(ViewNT.class, "ViewNT.defaultName"));
        }

        public String getPayload() {
            return payload;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }
    }
}
