/*
 * A callback that takes each float value as it is produced.
 */
package output;

/**
 * Receives float values one at a time.
 */
public interface FloatSink {
    void accept(float value);
}
