/*
 * Strategy attached to a WSEntity that supplies its field definitions, every record ID and a DAO.
 */
package com.beldetia.dif.ws.api.entity;

import com.beldetia.dif.ws.api.dto.WSFieldDefinition;
import com.im.df.api.support.DFDao;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.awt.Image;
import java.util.List;

public interface WSEntityHandler {

	public void setEntity(WSEntity entity);

	public List<WSFieldDefinition> getFieldDefinitions();

	public List<Comparable<?>> getAllIds();

	public DFDao createWSDao();

	/**
	 * Both default hooks return null unless an implementation overrides them.
	 */
	default WSFieldDataType createFieldType(String fieldType, List<PropInfo> xAttrs) {
		return null;
	}

	default Image findFieldIcon(String fieldType, int iconKind) {
		return null;
	}
}
