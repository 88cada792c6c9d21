// Stand-in for Atlassian SAL's TransactionCallback, written for this project (not the real Atlassian API).
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
