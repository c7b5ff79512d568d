/*
 * Represents one shared script item whose content is held as a ScriptXml, and converts it to and
 * from the ScriptInfo transfer object. Local edits go through setScriptXml, which records the
 * change on a ScriptUpdater that builds an update-script operation and executes it. Server-side
 * changes arrive through handleChanges, which unmarshals the config and replaces the held XML only
 * when the mime type or content differ, then fires a scriptXml property change.
 */
package com.beldetia.dif.db.api.script;

import com.beldetia.dif.db.api.item.DBSharedItemAbstractImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;

public final class ScriptImpl extends DBSharedItemAbstractImpl<ScriptInfo> implements DFScript {

    private final DFScriptParent parent;

    /**
     * Not final, because handleUpdateConfiguration replaces it when a differing configuration
     * arrives.
     */
    private ScriptXml scriptXml;

    public ScriptImpl(String id, String name, String desc, int simpleSharingCode, String owner, boolean iAmOwner, DFScriptParent parent,
        ScriptXml scriptXml) {
        super(simpleSharingCode, owner, iAmOwner, id, name, desc);
        this.parent = parent;
        this.scriptXml = scriptXml;
    }

    public ScriptXml getScriptXml() {
        return scriptXml;
    }

    @Override
    public DFScriptParent getParent() {
        return parent;
    }

    @Override
    protected DFScriptParent getParentItem() {
        return getParent();
    }

    @Override
    protected DBSharedItemAbstractImpl<ScriptInfo>.CustomItemUpdater createUpdater() {
        return new ScriptUpdater();
    }

    @Override
    protected DFSchema getSchema() {
        return parent.getSchema();
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.SCRIPT, parent.getScripts(), getName());
    }

    @Override
    public ScriptInfo getXmlBean() {
        ScriptInfo.Builder builder = ScriptInfo.builder();
        fillBuilder((AbstractItemInfo.AbstractBuilder) builder);
        // The script XML is marshalled into the config field, and checkNotNull fails at once if
        // marshalling returns null.
        builder.setConfig(Preconditions.checkNotNull(InfoUtils.marshall(scriptXml)));

        return builder.build();
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v1_Script";
    }

    @Override
    public DFItem.Handle<? extends DFItem> getHandle() {
        return doGetHandle();
    }

    /**
     * Does not assign the field here; the updater executes the change in the given environment,
     * and the field itself changes only in handleUpdateConfiguration.
     */
    public void setScriptXml(ScriptXml scriptXml, DFEnvironmentRW env) {
        ScriptUpdater updater = new ScriptUpdater();
        updater.setScriptXml(scriptXml);
        updater.execute(env);
    }

    @Override
    public void handleChanges(ScriptInfo nue, DFEnvironmentRW env) {
        super.handleChanges(nue, env);
        handleUpdateConfiguration(nue.getConfig());
    }

    public void handleUpdateConfiguration(String newConfig) {
        ScriptXml newScriptXml = InfoUtils.unmarshall(newConfig, ScriptXml.class);
        if (isDifferentXml(scriptXml, newScriptXml)) {
            ScriptXml old = scriptXml;
            scriptXml = newScriptXml;
            // Listeners receive the previous ScriptXml object as the old value and the config
            // string as the new value.
            firePropertyChange("scriptXml", old, newConfig);
        }
    }

    private boolean isDifferentXml(ScriptXml xml1, ScriptXml xml2) {
        // A null on either side counts as different, so a null field is always replaced.
        if (xml1 == null || xml2 == null) {
            return true;
        }
        // Compares the mime type first, then the content; for example, the same content with a
        // different mime type still counts as a change.
        if (!xml1.getMimeType().equals(xml2.getMimeType())) {
            return true;
        }
        if (!xml1.getContent().equals(xml2.getContent())) {
            return true;
        }
        return false;
    }

    private final class ScriptUpdater extends CustomItemUpdater {

        private ScriptXml scriptXml;

        private void setScriptXml(ScriptXml scriptXml) {
            this.scriptXml = scriptXml;
            // Records the property name so that updateInfo knows to rewrite the config.
            updatedProps.add("scriptXml");
        }

        @Override
        protected ScriptInfo updateInfo(ScriptInfo dto) {
            if (updatedProps.contains("scriptXml")) {
                String xml = InfoUtils.marshall(scriptXml);
                dto = dto.updateBuilder().setConfig(xml).build();
            }

            // Any update of extended attributes on a script is rejected.
            if (updatedProps.contains("xAttributes")) {
                throw new UnsupportedOperationException("XAttributes are not supported for Scripts");
            }

            return dto;
        }

        @Override
        protected OperationDefinition getOperation(ScriptInfo oldInfo, ScriptInfo newInfo) {
            // Identifies the script by the schema id and the parent id, and passes the before and
            // after DTOs.
            return OperationDefinitionFactory.updateScript(ScriptImpl.this.getSchema().getId(), ScriptImpl.this.parent.getId(), oldInfo, newInfo);
        }
    }
}
