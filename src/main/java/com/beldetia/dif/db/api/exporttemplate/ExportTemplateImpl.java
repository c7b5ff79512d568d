/*
 * Represents a saved export template that belongs to a data tree. It exposes the template
 * content's field ids, template name, export format and file name, and serializes the template for
 * persistence. getXmlBean copies the shared-item fields into an ExportTemplateInfo builder, then
 * adds the content saved as XML against the schema, plus the extended attributes. Updates go
 * through the inherited custom-item updater: ExportTemplateUpdater leaves the info unchanged and
 * produces an update-export-template operation scoped to the schema and data tree ids. The data
 * tree also acts as the parent item and is the source of the schema.
 */
package com.beldetia.dif.db.api.exporttemplate;

import com.beldetia.dif.db.api.item.DBSharedItemAbstractImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.ijc.export.api.config.ExportFileType;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.openide.util.lookup.Lookups;

public class ExportTemplateImpl extends DBSharedItemAbstractImpl<ExportTemplateInfo> implements DFExportTemplate {

    private static final Logger LOG = Logger.getLogger(ExportTemplateImpl.class.getName());
    private final DFDataTree dataTree;
    private final DFExportTemplateContent content;

    /**
     * The data tree and content are final and kept exactly as passed in, so every getter below
     * reads straight from these two objects.
     */
    public ExportTemplateImpl(int simpleSharingCode, String owner, boolean iAmOwner, String id, String name, String desc,
            DFDataTree dataTree, DFExportTemplateContent content) {
        super(simpleSharingCode, owner, iAmOwner, id, name, desc);
        this.dataTree = dataTree;
        this.content = content;
    }

    @Override
    protected DFItem getParentItem() {
        return getDataTree();
    }

    @Override
    protected CustomItemUpdater createUpdater() {
        return new ExportTemplateUpdater();
    }

    @Override
    protected DFSchema getSchema() {
        return getDataTree().getSchema();
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.EXPORT_TEMPLATE, dataTree.getQueries(), getName());
    }

    @Override
    public ExportTemplateInfo getXmlBean() {
        ExportTemplateInfo.Builder builder = ExportTemplateInfo.builder();
        fillBuilder(builder);
        try {
            // The schema goes into the lookup passed to the serializer. An IOException from saving
            // is rethrown unchecked, so callers never get a partly built info.
            String payload = XMLUtils.saveBean(content, Lookups.fixed(getSchema()));
            builder.setPayload(payload);
            LOG.fine("Generated Export template XML:");
            LOG.fine(payload);
            builder.setXAttributes(InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return builder.build();
    }

    @Override
    public String getType() {
        // Fixed type identifier reported by every export template instance.
        return "IJC_Default_Implementation_v1_ExportTemplate";
    }

    @Override
    public DFItem.Handle<? extends DFItem> getHandle() {
        return doGetHandle();
    }

    class ExportTemplateUpdater extends CustomItemUpdater {

        @Override
        protected ExportTemplateInfo updateInfo(ExportTemplateInfo dto) {
            // Adds nothing to the info it is given.
            return dto;
        }

        @Override
        protected OperationDefinition getOperation(ExportTemplateInfo oldInfo, ExportTemplateInfo newInfo) {
            // Both the old and the new info go into the operation, together with the ids of the
            // schema and the owning data tree.
            return OperationDefinitionFactory.updateExportTemplate(getSchema().getId(), getDataTree().getId(), oldInfo, newInfo);
        }
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }

    public List<String> getFieldIds() {
        return content.getFieldIds();
    }

    public String getTemplateName() {
        return content.getTemplateName();
    }

    public ExportFileType getExportFormat() {
        return content.getExportFormat();
    }

    public String getFileName() {
        return content.getFileName();
    }
}
