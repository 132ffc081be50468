/*
 * Unchecked exception for this program's errors that carries a message, a cause, or both, so
 * callers need not declare it.
 */
package edu.mit.compbio.pegasus.util;

/**
 *
 * An unchecked Exception used by Pegasus.
 */
public final class PegasusException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public PegasusException(String message) {
        super(message);
    }
    
    public PegasusException(Throwable throwable) {
        super(throwable);
    }
    
    public PegasusException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
