/*
 * Looks up the Confluence user for the current thread through the injected UserAccessor. An
 * anonymous request is looked up under the fixed name in ANONYMOUS, and any other request under
 * the authenticated user's name.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.util;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonUtils {
    
    @Autowired
    UserAccessor userAccessor;
    
    private static final String ANONYMOUS = "Anonymous";

    public CommonUtils() {
    }
       
    public User getAuthenticatedUser() {
        User user;
        // Either branch returns whatever getUserByName gives for that name, which may be null if
        // no such user exists.
        if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
            user = userAccessor.getUserByName(ANONYMOUS);
        } else {
            user = userAccessor.getUserByName(AuthenticatedUserThreadLocal.get().getName());
        }
        return user;
    }
    
}
