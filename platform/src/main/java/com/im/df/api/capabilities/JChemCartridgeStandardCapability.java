package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Marks an entity on a standard JChem cartridge table. */
public interface JChemCartridgeStandardCapability extends DFCapability {
}
