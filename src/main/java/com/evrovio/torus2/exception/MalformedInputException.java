package com.evrovio.torus2.exception;

/**
 * Indicates user-input / parent content is not quite valid
 *
 */
public class MalformedInputException extends Exception {
    private static final long serialVersionUID = -4194151109540933060L;

    /**
     * This is not an InternalIOException, so callers catch or wrap it separately, as RealmClient
     * does.
     */
    public MalformedInputException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    public MalformedInputException(String msg) {
        super(msg);
    }
    
}
