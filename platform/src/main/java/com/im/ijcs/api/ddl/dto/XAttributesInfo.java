package com.im.ijcs.api.ddl.dto;

import java.util.List;

/**
 * A DTO carrying the extended attributes of its item.
 */
public interface XAttributesInfo {

    /**
     * The implementations here return an empty list, not null, when none are stored.
     */
    List<PropInfo> getXAttributes();
}
