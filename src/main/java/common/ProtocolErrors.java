/*
 * Holds the protocol's checked IOException subtype in a class that can't be instantiated, because
 * its only constructor is private.
 */
package common;

import java.io.IOException;

/**
 * Errors of the wire protocol.
 */
public final class ProtocolErrors {
    private ProtocolErrors() {
    }

    /**
     * Thrown when data can not be written or read in the protocol's form.
     */
    public static class ProtocolException extends IOException {
    }
}
