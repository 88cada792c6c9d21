// Stand-in for Atlassian User's User, written for this project (not the real Atlassian API).
package com.atlassian.user;

public interface User {
    String getName();

    String getEmail();

    String getFullName();
}
