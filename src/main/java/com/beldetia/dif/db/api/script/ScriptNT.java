/*
 * Creates and restores scripts for one scripts container. createOptions, getParent and createInfo
 * supply the stored-item base type with the options, the parent item and the info of a new script,
 * whose config is the marshalled script XML. applyChangeToModel goes the other way: it unmarshals
 * that config into a ScriptImpl and registers it with the container.
 */
package com.beldetia.dif.db.api.script;

import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.item.newtype.StoredItemNT;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFScript;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;

import java.util.Objects;

import org.openide.util.NbBundle;

/**
 * The new type of a script of the schema or of a data tree, owned by the schema's user; a new
 * script starts from its container's template unless the options give one. It also builds the
 * stored scripts.
 */
public final class ScriptNT extends StoredItemNT<DFScript, ScriptInfo, ScriptNT.Options> {

    public static final String TYPE = "IJC_Default_Implementation_v1_Script";

    private final ScriptsContainer container;

    public ScriptNT(ScriptsContainer container) {
        // The schema is taken from the container's script parent and must be a DBSchemaImpl for
        // the cast to hold.
        super((DBSchemaImpl) container.getScriptParent().getSchema(), TYPE, ModelChangeDescription.PhysicalType.SCRIPT);
        this.container = container;
    }

    @Override
    protected Options createOptions() {
        return new Options(container);
    }

    @Override
    protected DFItem getParent() {
        return container.getScriptParent();
    }

    @Override
    protected ScriptInfo createInfo(String id, Options options) {
        // A null script XML in the options means the container's own template is used.
        ScriptXml xml = options.getScriptXml() != null ? options.getScriptXml() : container.getScriptXml();
        // The base type's fill sets the id and the fields taken from the options; the chosen XML
        // is then marshalled into the config.
        return fill(ScriptInfo.builder(), id, options).setConfig(InfoUtils.marshall(xml)).build();
    }

    @Override
    public DFScript applyChangeToModel(ScriptInfo info, DFEnvironmentRW env) {
        String username = getSchemaImpl().getUsername();
        // The script counts as the user's own when the schema's user name equals the stored owner;
        // Objects.equals treats two nulls as equal.
        ScriptImpl script = new ScriptImpl(info.getId(), info.getName(), info.getDescription(), info.getSharing(),
                info.getOwner(), Objects.equals(username, info.getOwner()), container.getScriptParent(),
                InfoUtils.unmarshall(info.getConfig(), ScriptXml.class));
        container.registerItem(script, true, env);
        return script;
    }

    /** Options of a new script: its name and content. */
    public static final class Options extends SingleDFItemNTO<DFScript> {

        /**
         * Null until set, and while null, createInfo falls back to the container's template.
         */
        private ScriptXml scriptXml;

        Options(ScriptsContainer container) {
            super(container, DBNameUtils.VType.SCRIPT, NbBundle.getMessage(ScriptNT.class, "ScriptNT.defaultName"));
        }

        public ScriptXml getScriptXml() {
            return scriptXml;
        }

        public void setScriptXml(ScriptXml scriptXml) {
            this.scriptXml = scriptXml;
        }
    }
}
