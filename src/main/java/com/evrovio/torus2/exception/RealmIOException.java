package com.evrovio.torus2.exception;

/**
 * Exception related to IO and parsing of records when using a Realm object.
 */
public class RealmIOException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it; keeps the underlying cause.
     */
    public RealmIOException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public RealmIOException(String message) {
        super(message);
    }
    
}
