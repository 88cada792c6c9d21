// Stand-in for Confluence's ConfluenceUser, written for this project (not the real Atlassian API).
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {
    UserKey getKey();
}
