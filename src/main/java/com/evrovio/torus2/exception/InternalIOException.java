package com.evrovio.torus2.exception;

/**
 * General exception used within this webapp for internal I/O failures,
 * to reuse and isolate 'throws's across modules.
 *
 */
public class InternalIOException extends Exception {
    private static final long serialVersionUID = -4247396735593533556L;

    /**
     * Checked base type, so modules declare one exception for internal I/O failures.
     */
    public InternalIOException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    public InternalIOException(String msg) {
        super(msg);
    }
    
    /**
     * Reuses the cause's message, which may be null, as this exception's message.
     */
    public InternalIOException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
