// Stand-in for Atlassian ActiveObjects' EntityStreamCallback (missing from activeobjects 0.8.2), written for this project.
package net.java.ao;

public interface EntityStreamCallback<T extends RawEntity<K>, K> {

    void onRowRead(T entity);
}
