package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.util.DFUser;

/** The user logged in to a schema; handed in by the host application. */
public interface IJCUserLoginService extends DFCapability {

    DFUser getMe();
}
