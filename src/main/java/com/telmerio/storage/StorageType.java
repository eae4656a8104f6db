/*
 * Lists the persistence backends; fromString trims and uppercases input, so " sqlite " gives
 * SQLITE, and null or unknown names also give SQLITE.
 */
package com.telmerio.storage;

/**
 * Backend di persistenza supportati dal sistema.
 */
public enum StorageType {
    YAML,
    SQLITE,
    MYSQL;

    public static StorageType fromString(String value) {
        if (value == null) {
            return SQLITE;
        }
        try {
            return StorageType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return SQLITE;
        }
    }
}
