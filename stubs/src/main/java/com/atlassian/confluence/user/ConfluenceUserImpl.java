// Stand-in for Confluence's ConfluenceUserImpl, written for this project (not the real Atlassian API).
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/** A user of the HostWorld; users are equal when their keys are. */
public class ConfluenceUserImpl implements ConfluenceUser {
    private final String name;
    private final String key;
    private final String fullName;
    private final String email;

    public ConfluenceUserImpl(String name, String key, String fullName, String email) {
        this.name = name;
        this.key = key;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public UserKey getKey() {
        return new UserKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser && getKey().equals(((ConfluenceUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
