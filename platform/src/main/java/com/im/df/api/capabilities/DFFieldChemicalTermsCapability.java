package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** A field calculated by a chemical terms expression. */
public interface DFFieldChemicalTermsCapability extends DFCapability {
}
