/*
 * Holds the settings an export template item stores, fixed once built. A bean serializer can write
 * it through the getters and rebuild it through the annotated constructor.
 */
package com.im.df.api.dml;

import com.beldetia.ijc.export.api.config.ExportFileType;
import com.google.common.collect.ImmutableList;

import java.beans.ConstructorProperties;
import java.util.List;

/**
 * What an export template item stores: the fields to export, the template, the format and the
 * file name.
 */
public final class DFExportTemplateContent {

    private final List<String> fieldIds;
    private final String templateName;
    private final ExportFileType exportFormat;
    private final String fileName;

    /**
     * The names tell bean-based serialization which getter feeds each constructor argument, in
     * this order.
     */
    @ConstructorProperties({"fieldIds", "templateName", "exportFormat", "fileName"})
    public DFExportTemplateContent(List<String> fieldIds, String templateName, ExportFileType exportFormat,
            String fileName) {
        // Copies the ids, so later changes to the caller's list do not show here. A null list or a
        // null id throws NullPointerException.
        this.fieldIds = ImmutableList.copyOf(fieldIds);
        this.templateName = templateName;
        this.exportFormat = exportFormat;
        this.fileName = fileName;
    }

    /**
     * The list is immutable: callers that add or remove ids get an exception.
     */
    public List<String> getFieldIds() {
        return fieldIds;
    }

    public String getTemplateName() {
        return templateName;
    }

    public ExportFileType getExportFormat() {
        return exportFormat;
    }

    public String getFileName() {
        return fileName;
    }
}
