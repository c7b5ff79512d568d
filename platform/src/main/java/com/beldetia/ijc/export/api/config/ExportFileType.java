package com.beldetia.ijc.export.api.config;

/**
 * File format an export template writes.
 */
public enum ExportFileType {
    /**
     * SDF writes structure records; CSV writes comma-separated rows.
     */
    SDF, CSV
}
