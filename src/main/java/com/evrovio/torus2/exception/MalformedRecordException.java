package com.evrovio.torus2.exception;

/**
 * Exception thrown when a record is found malformed.
 */
public class MalformedRecordException extends RealmIOException {

    /**
     * Being a RealmIOException, this is also caught by handlers catching that type.
     */
    public MalformedRecordException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public MalformedRecordException(String message) {
        super(message);
    }
    
}
