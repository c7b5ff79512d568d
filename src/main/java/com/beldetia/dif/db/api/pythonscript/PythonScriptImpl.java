/*
 * Represents a shared Python script item that belongs to a data tree. It holds a content bean and
 * converts it to and from PythonScriptInfo transfer objects. Reads go straight to the content.
 * Changes go through PythonScriptUpdater, which records which properties were set, rewrites the
 * script inside the info's payload XML and builds an update operation for the schema and data
 * tree. getXmlBean produces the full info by serializing the content with the schema in the
 * lookup.
 */
package com.beldetia.dif.db.api.pythonscript;

import com.beldetia.dif.db.api.item.DBSharedItemAbstractImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;

import java.io.IOException;
import java.util.logging.Logger;

import org.openide.util.lookup.Lookups;

public class PythonScriptImpl extends DBSharedItemAbstractImpl<PythonScriptInfo> implements DFPythonScript {

    private static final Logger LOG = Logger.getLogger(PythonScriptImpl.class.getName());
    private final DFDataTree dataTree;
    /**
     * Parsed script content; getScript and getViewId read from it, and getXmlBean serializes it as
     * the payload.
     */
    private final DFPythonScriptContent content;
    

    public PythonScriptImpl(int simpleSharingCode,
            String owner, boolean iAmOwner,
                String id, String name, String desc, DFDataTree dataTree, DFPythonScriptContent content) {
        super(simpleSharingCode, owner, iAmOwner, id, name, desc);
        this.dataTree = dataTree;
        this.content = content;
    }
    
    @Override
    protected DFItem getParentItem() {
        // The data tree is the parent, and getSchema is derived from it as well.
        return getDataTree();
    }
    
    @Override
    protected DBSharedItemAbstractImpl<PythonScriptInfo>.CustomItemUpdater createUpdater() {
        return new PythonScriptUpdater();
    }
    
    private final class PythonScriptUpdater extends CustomItemUpdater {

        /**
         * New script text, applied only when PROP_SCRIPT is in updatedProps.
         */
        private String script;
        private static final String PROP_SCRIPT = "script";

        @Override
        protected PythonScriptInfo updateInfo(PythonScriptInfo dto) {
            try {
                if (updatedProps.contains(PROP_SCRIPT)) {
                    // Deserializes the dto's current payload with the schema in the lookup, swaps
                    // in the new script and serializes it again, so every other field of the
                    // content bean comes from the dto's payload.
                    DFPythonScriptContent content = (DFPythonScriptContent) XMLUtils.loadBean(dto.getPayload(),
                        null, Lookups.fixed(PythonScriptImpl.this.dataTree.getSchema()));
                    content.setScript(script);
                    String payload = XMLUtils.saveBean(content, Lookups.fixed(PythonScriptImpl.this.getSchema()));
                    dto = dto.updateBuilder().setPayload(payload).build();
                }
                return dto;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        
        public void setScript(String script) {
            updatedProps.add(PROP_SCRIPT);
            this.script = script;
        }
        
        @Override
        protected OperationDefinition getOperation(PythonScriptInfo oldInfo, PythonScriptInfo newInfo) {
            // The operation identifies the script by schema id and data tree id, together with the
            // old and new info.
            return OperationDefinitionFactory.updatePythonScript(
                PythonScriptImpl.this.getSchema().getId(), PythonScriptImpl.this.getDataTree().getId(), oldInfo, newInfo);
        }
    }
    
    @Override
    protected DFSchema getSchema() {
        return getDataTree().getSchema();
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.PYTHON_SCRIPT);
    }
    
   @Override
    public PythonScriptInfo getXmlBean() {
        final PythonScriptInfo.Builder builder = PythonScriptInfo.builder();
        // Common item fields are filled in first through fillBuilder, then the payload and the
        // extended attributes are added.
        fillBuilder((AbstractItemInfo.AbstractBuilder) builder);
        try {
            String payload = XMLUtils.saveBean(content, Lookups.fixed(getSchema()));
            
            builder.setPayload(payload);
            LOG.fine("Generated Python Script XML:");
            LOG.fine(payload);

            builder.setXAttributes(InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return builder.build();
    }

    @Override
    public String getType() {
        // Fixed type id string, returned for every instance.
        return "IJC_Default_Implementation_v1_PythonScript";
    }
    
    
        
    @Override
    public DFItem.Handle<? extends DFItem> getHandle() {
       return doGetHandle();
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }
    
    public String getScript() {
        return content.getScript();
    }
    
    public String getViewId() {
        return content.getViewId();
    }
    
    /**
     * Each call uses a fresh updater, so only the script property is marked as changed; execute
     * applies the change within env.
     */
    public void setScript(String script, DFEnvironmentRW env) {
        PythonScriptUpdater u = new PythonScriptUpdater();
        u.setScript(script);
        u.execute(env);
    }
}
