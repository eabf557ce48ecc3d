package speech.codec;

/**
 * A kind of network, as NetworkTypeLookup hands it out.
 */
public interface NetworkType {
}
