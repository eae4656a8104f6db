/*
 * Checked exception that holds just a message and wraps no underlying cause.
 */
package com.telmerio.libs.sqlite;

public class NativeLibraryNotFoundException extends Exception {
    public NativeLibraryNotFoundException(String message) {
        super(message);
    }
}
