/*
 * Holds the codec layer's checked exception in a class that can't be instantiated.
 */
package speech.codec;

/**
 * Errors of the codec layer.
 */
public final class ErrorCodes {
    private ErrorCodes() {
    }

    /**
     * Thrown when a codec operation fails.
     */
    public static class ErrorCodeException extends Exception {
    }
}
