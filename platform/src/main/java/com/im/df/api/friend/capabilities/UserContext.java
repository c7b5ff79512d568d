package com.im.df.api.friend.capabilities;

import com.google.common.base.Preconditions;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.util.DFUser;

/** The user a schema works for, as told by the schema's login service. */
public final class UserContext {

    private final IJCUserLoginService loginService;

    private UserContext(IJCUserLoginService loginService) {
        this.loginService = loginService;
    }

    /** The user context of the schema, or null when the schema has no login service. */
    public static UserContext forSchema(DFSchema schema) {
        // The schema is checked before the lookup so that a null schema fails here with its name.
        Preconditions.checkNotNull(schema, "schema");
        IJCUserLoginService loginService = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        // Null rather than a context without a service, so getUsername never has to check for one.
        return loginService == null ? null : new UserContext(loginService);
    }

    /** The user name of the user logged in now, or null when nobody is. */
    public String getUsername() {
        // Asked on each call rather than kept, so the answer follows the service's current user.
        DFUser me = loginService.getMe();
        return me == null ? null : me.getUsername();
    }
}
