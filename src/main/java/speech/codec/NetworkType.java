package speech.codec;

/**
 * A kind of network that has a numeric code.
 */
public interface NetworkType {
    int getNumber();
}
