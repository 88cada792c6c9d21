// Stand-in for Confluence's Permission, written for this project (not the real Atlassian API).
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, ADMINISTER
}
