package com.telmerio.libs.sqlite;

/**
 * Driver SQLite caricato da SQLiteStorageProvider: estende il driver reale di sqlite-jdbc
 * (org.xerial), che si registra nel DriverManager quando questa classe viene caricata.
 */
public class JDBC extends org.sqlite.JDBC {
}
