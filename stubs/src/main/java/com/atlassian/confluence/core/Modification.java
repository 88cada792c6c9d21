// Stand-in for Confluence's Modification, written for this project (not the real Atlassian API).
package com.atlassian.confluence.core;

public interface Modification<T> {
    void modify(T content);
}
