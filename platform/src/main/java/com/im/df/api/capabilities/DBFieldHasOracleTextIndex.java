package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Marks a field whose column has an Oracle Text index. */
public final class DBFieldHasOracleTextIndex implements DFCapability {
}
