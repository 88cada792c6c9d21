/*
 * Returns the full name of the user that Confluence binds to the current thread, falling back to
 * Anonymous.
 */
package com.syritix.confluence.plugin.excellentable.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import org.springframework.stereotype.Service;

@Service
public class UserInfoServiceImpl implements UserInfoService {

    private static final String ANONYMOUS = "Anonymous";

    @Override
    public String getUserFullName() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // A logged-in user without a full name also gets Anonymous, so the result is never null.
        return user == null || user.getFullName() == null ? ANONYMOUS : user.getFullName();
    }
}
