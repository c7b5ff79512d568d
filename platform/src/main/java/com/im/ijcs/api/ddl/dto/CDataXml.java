package com.im.ijcs.api.ddl.dto;

/**
 * Marks a DTO whose {@link CDataXmlAdapter} fields {@link InfoUtils#marshall} writes as CDATA
 * sections.
 */
public interface CDataXml {
}
