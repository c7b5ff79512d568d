/*
 * Manages the views of one data tree: it lists the types that can create a view and removes a view
 * by sending the schema one batch of operations. Removal first checks that the view belongs to
 * this tree, that it may be deleted and that the caller holds its user lock. It then builds delete
 * operations for each Python script tied to the view, appends the view's own delete, and applies
 * them all through the schema in one call. The static helper that finds those scripts is public,
 * so other code can build the same script deletions.
 */
package com.beldetia.dif.db.api.view;

import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.internal.NewTypeProviders;
import com.beldetia.dif.db.spi.view.ViewNewTypeProvider;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class ViewsContainer extends DFContainerAbstractImpl<DFView> {

    private static final Logger LOG = Logger.getLogger(ViewsContainer.class.getName());
    /**
     * Kept typed as DataTreeImpl so remove can reach the schema implementation and the tree id
     * without casting the parent.
     */
    private final DataTreeImpl dataTree;

    public ViewsContainer(DataTreeImpl dataTree) {
        super(dataTree);
        this.dataTree = dataTree;
    }

    public DataTreeImpl getDataTreeImpl() {
        return dataTree;
    }

    @Override
    public List<DFNewType<DFView>> getNewTypes() {
        // Delegates to NewTypeProviders with the ViewNewTypeProvider service type and this
        // container as the target.
        return NewTypeProviders.getNewTypes(ViewNewTypeProvider.class, this);
    }

    @Override
    public void remove(DFView view, boolean destroyArtefacts, DFEnvironmentRW env) {
        // A view from another tree is only logged and left alone, whereas a view that may not be
        // deleted makes the call throw.
        if (!containsId(view.getId())) {
            LOG.log(Level.WARNING, "View {0} does not belong to this datatree. Cannot delete.", view.getName());
            return;
        }
        if (!isDeleteAllowed(view)) {
            throw new IllegalArgumentException(NbBundle.getMessage(ViewsContainer.class, "EXC_delOfViewNotPerm", view.getName()));
        }

        DBSchemaImpl schema = dataTree.getSchemaImpl();
        // The lock check runs before any operation is built, so if it fails, neither the scripts
        // nor the view are touched.
        schema.getGlobalUserLockable(view).checkLock(env.getLock());
        // Script deletions come first in the list and the view deletion is appended last, so the
        // single applyOperations call carries them in that order.
        List<OperationDefinition> operations = deletePythonScriptOperations(view);
        DBItemAbstractImpl vImpl = (DBItemAbstractImpl) view;
        // The view's backing bean is cast to ViewConfigInfo because the delete-view operation
        // takes that type.
        ViewConfigInfo vi = (ViewConfigInfo) vImpl.getXmlBean();
        operations.add(OperationDefinitionFactory.deleteView(schema.getId(), dataTree.getId(), vi));
        schema.applyOperations(operations, env);
    }

    @Override
    public String getItemsPropertyName() {
        return "views";
    }

    /**
     * Creates operation definitions to remove all python scripts associated with this view.
     */
    public static List<OperationDefinition> deletePythonScriptOperations(DFView view) {
        DFDataTree dataTree = view.getDataTree();
        DBSchemaImpl schema = (DBSchemaImpl) dataTree.getSchema();
        // Get all python scripts which might be associated with this view.
        IJCUserLoginService loginService = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        Preconditions.checkNotNull(loginService, "Expected IJCUserLoginService available.");
        DFUser user = loginService.getMe();
        // Only scripts the current user can read in this tree are fetched, so a script that user
        // cannot read is never matched or deleted here.
        List<PythonScriptInfo> pythonScriptInfos = schema.getDDLService().getPythonScriptsForUser(dataTree.getId(), user, SharingPrivilege.READ);
        // A mutable list is returned because remove appends the view deletion to it; with no
        // matching scripts it is empty.
        List<OperationDefinition> deleteOps = new ArrayList<OperationDefinition>();
        for (PythonScriptInfo pythonScriptInfo : pythonScriptInfos) {
            // The content is loaded to read the id of the view the script is tied to.
            DFPythonScriptContent content = DIFUtilities.getPythonScriptContent(dataTree, pythonScriptInfo);
            // Add only those which are associated with this view.
            if (content.getViewId().equals(view.getId())) {
                deleteOps.add(OperationDefinitionFactory.deletePythonScript(schema.getId(), dataTree.getId(), pythonScriptInfo));
            }
        }
        return deleteOps;
    }
}
