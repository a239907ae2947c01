package com.sap.wcms.fiji.es.core.jcr.exception;

/**
 * <p>The {@link ResourceResolverInitializationException} exception
 *
 */
@SuppressWarnings("serial")
public class ResourceResolverInitializationException extends Exception {

    /**
     * <p>Creates an instance of {@link ResourceResolverInitializationException}
     * with the specified message
     *
     * @param message
     *      the error message
     */
    public ResourceResolverInitializationException(String message) {
        // Only the message is kept and no cause is chained, so callers receive no underlying
        // exception.
        super(message);
    }
}
