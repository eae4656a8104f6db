package com.telmerio.libs.sqlite;

/**
 * Row-level change notice. The row is identified by database, table and rowid, not by its column
 * values.
 */
public interface SQLiteUpdateListener {
    /**
     * Types of update.
     */
    public enum Type {
        INSERT,
        DELETE,
        UPDATE
    }

    /**
     * Invoked each update in sqlite
     *
     * @param type          Type of update.
     * @param databaseName  Database name.
     * @param tableName     Table name.
     * @param rowId ID of row.
     */
    void onUpdate(Type type, String databaseName, String tableName, long rowId);
}
