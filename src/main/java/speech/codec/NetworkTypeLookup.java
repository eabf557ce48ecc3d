/*
 * Callers must check for null, which marks an unknown code.
 */
package speech.codec;

/**
 * Maps a numeric code to its network type, or null when the code is unknown.
 */
public interface NetworkTypeLookup {
    NetworkType fromNumber(int number);
}
