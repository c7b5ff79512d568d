package com.im.df.impl.db;

import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.ijcs.api.util.DFUser;

import java.util.Collections;

/**
 * The user a schema was opened for, as its capability.
 */
public final class UserLoginService implements IJCUserLoginService {

    private final DFUser user;

    public UserLoginService(String username) {
        this.user = new DFUser(username, Collections.<String>emptySet());
    }

    @Override
    public DFUser getMe() {
        return user;
    }
}
