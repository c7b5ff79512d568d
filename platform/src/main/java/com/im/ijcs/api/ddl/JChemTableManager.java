package com.im.ijcs.api.ddl;

/**
 * The {@link TableManager} of a schema's database, which also knows JChem structure tables.
 */
public interface JChemTableManager extends TableManager {
}
