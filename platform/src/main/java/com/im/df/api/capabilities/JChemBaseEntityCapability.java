package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFCapability;

/** An entity whose rows carry structures that the structure search reads. */
public interface JChemBaseEntityCapability extends DFCapability {

    /** The JChem property table that describes the entity's structure table. */
    SchemaQualifiedName getJChemPropertyTable();
}
