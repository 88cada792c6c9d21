package com.syritix.confluence.plugin.excellentable.user;

public interface UserInfoService {

    /** The current user's full name, "Anonymous" without one. */
    String getUserFullName();
}
