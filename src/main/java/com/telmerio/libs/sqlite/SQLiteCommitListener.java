/*
 * Callback interface with one hook for commit and one for rollback.
 */
package com.telmerio.libs.sqlite;

public interface SQLiteCommitListener {

    void onCommit();

    void onRollback();
}
