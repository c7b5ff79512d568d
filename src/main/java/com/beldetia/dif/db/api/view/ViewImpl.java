/*
 * Represents a stored view that belongs to a data tree. The constructor takes sharing, owner, name
 * and extended attributes from the view info and keeps the payload as a plain string. getXmlBean
 * rebuilds the info from these values. handleChanges takes the new payload after the base type
 * handles the rest, and the updater turns an old and new info pair into an update-view operation
 * on the tree.
 */
package com.beldetia.dif.db.api.view;

import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.item.DBSharedItemAbstractImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.util.Objects;

/**
 * A view of a data tree: a shared user item whose configuration (its payload) is kept as the
 * host stored it.
 */
public final class ViewImpl extends DBSharedItemAbstractImpl<ViewConfigInfo> implements DFView {

    public static final String TYPE = "IJC_Default_Implementation_v1_View";

    private final DataTreeImpl dataTree;
    private String payload;

    public ViewImpl(DataTreeImpl dataTree, ViewConfigInfo info, String username) {
        // Ownership is decided once, here: the view is owned when the user name equals the info's
        // owner, and two nulls count as equal.
        super(info.getSharing(), info.getOwner(), Objects.equals(username, info.getOwner()), info.getId(), info.getName(),
                info.getDescription());
        this.dataTree = dataTree;
        this.payload = info.getPayload();
        getXAttributesImpl().setXAttributes(InfoUtils.propsToMap(info.getXAttributes()));
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    protected DFItem getParentItem() {
        return dataTree;
    }

    @Override
    protected DFSchema getSchema() {
        return dataTree.getSchema();
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        // Names are checked against the data tree's views, with the view's current name also given
        // to the validator.
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.VIEW, dataTree.getViews(), getName());
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public DFItem.Handle<? extends DFItem> getHandle() {
        return doGetHandle();
    }

    @Override
    public ViewConfigInfo getXmlBean() {
        ViewConfigInfo.Builder builder = ViewConfigInfo.builder();
        fillBuilder(builder);
        // The payload is written back unchanged, exactly as it was read in or as handleChanges
        // last set it.
        builder.setPayload(payload);
        builder.setXAttributes(InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));
        return builder.build();
    }

    @Override
    public void handleChanges(ViewConfigInfo nue, DFEnvironmentRW env) {
        // The base change handling runs first and then the payload is replaced; a null payload in
        // the new info is stored as null.
        super.handleChanges(nue, env);
        payload = nue.getPayload();
    }

    @Override
    protected CustomItemUpdater createUpdater() {
        return new CustomItemUpdater() {
            @Override
            protected ViewConfigInfo updateInfo(ViewConfigInfo dto) {
                return dto;
            }

            @Override
            protected OperationDefinition getOperation(ViewConfigInfo oldInfo, ViewConfigInfo newInfo) {
                // The info from updateInfo passes through unchanged. The operation is scoped by
                // schema id and data tree id and carries both the old and the new info.
                return OperationDefinitionFactory.updateView(getSchema().getId(), dataTree.getId(), oldInfo, newInfo);
            }
        };
    }
}
