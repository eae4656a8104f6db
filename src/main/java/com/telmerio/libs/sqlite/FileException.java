/*
 * Checked exception that carries only a message string and no cause.
 */
package com.telmerio.libs.sqlite;

public class FileException extends Exception {
    public FileException(String message) {
        super(message);
    }
}
