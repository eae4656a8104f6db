package com.telmerio.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Minimal PooledConnection base for the bundled SQLite driver.
 *
 * <p>Statement event listeners are not supported, so
 * {@code addStatementEventListener} / {@code removeStatementEventListener}
 * are simple no-ops here.</p>
 */
public abstract class JDBC4PooledConnection implements PooledConnection {

    /**
     * Listeners are accepted and dropped, so no statement event is ever delivered; callers cannot
     * detect this.
     */
    @Override
    public void addStatementEventListener(StatementEventListener listener) { }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) { }
}
