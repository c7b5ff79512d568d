package com.im.df.api.friend.customproperties.impl;

import com.im.df.api.ddl.DFCapability;

/**
 * The capability every item carries for custom properties defined by modules
 * (see {@link com.im.df.api.util.ExtraDFItemProperty}).
 */
public final class DFCustomPropertiesImpl implements DFCapability {
}
