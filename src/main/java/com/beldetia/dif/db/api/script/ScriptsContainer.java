/*
 * Holds the scripts of one parent item and deletes a script by applying a delete-script operation
 * to the owning schema. The parent passed in must also implement DFScriptParent, because the
 * constructor casts it. New script types come from the registered ScriptNewTypeProvider instances.
 */
package com.beldetia.dif.db.api.script;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.internal.NewTypeProviders;
import com.beldetia.dif.db.spi.script.ScriptNewTypeProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class ScriptsContainer extends DFContainerAbstractImpl<DFScript> {

    private static final Logger LOG = Logger.getLogger(ScriptsContainer.class.getName());

    private final DFScriptParent dfScriptParent;

    private final ScriptXml scriptXml;

    public ScriptsContainer(DBItemAbstractImpl parent, ScriptXml scriptXml) {
        super(parent);
        // Throws ClassCastException if the parent is not a DFScriptParent.
        this.dfScriptParent = (DFScriptParent) parent;
        this.scriptXml = scriptXml;
    }

    @Override
    public String getItemsPropertyName() {
        return "scripts";
    }

    @Override
    public List<DFNewType<DFScript>> getNewTypes() {
        return NewTypeProviders.getNewTypes(ScriptNewTypeProvider.class, this);
    }

    @Override
    public void remove(DFScript script, boolean destroyArtefacts, DFEnvironmentRW env) {
        // A script that belongs to another parent is only logged as a warning and ignored; no
        // exception is thrown.
        if (!containsId(script.getId())) {
            LOG.log(Level.WARNING, "Script {0} does not belong to this parent. Cannot delete.", script.getName());
            return;
        }
        if (!isDeleteAllowed(script)) {
            throw new IllegalArgumentException(NbBundle.getMessage(ScriptsContainer.class, "EXC_delOfScriptNotPerm", script.getName()));
        }
        DBSchemaImpl schema = (DBSchemaImpl) getScriptParent().getSchema();
        // Checks the user lock on the script against the environment's lock before any operation
        // is applied.
        schema.getGlobalUserLockable(script).checkLock(env.getLock());
        // Requires a ScriptImpl, because the delete operation needs its ScriptInfo.
        ScriptImpl scriptImpl = (ScriptImpl) script;
        ScriptInfo scriptInfo = scriptImpl.getXmlBean();
        schema.applyOperation(OperationDefinitionFactory.deleteScript(schema.getId(), getScriptParent().getId(), scriptInfo), env);
    }

    public DFScriptParent getScriptParent() {
        return dfScriptParent;
    }

    public ScriptXml getScriptXml() {
        return scriptXml;
    }
}
