package com.im.ijcs.api.ddl;

import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

/**
 * Completes a field DTO read from storage with what only its entity's DTO tells; registered in
 * the lookup.
 */
public interface FieldInfoUpdater {

    /**
     * Returns nothing, so any completion has to be made on fieldInfo itself.
     */
    void updateFieldInfo(AbstractFieldInfo fieldInfo, AbstractEntityInfo entityInfo);
}
