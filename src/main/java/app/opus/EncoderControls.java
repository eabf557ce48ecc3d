package app.opus;

/**
 * Controls that OpusEncoder applies to the Concentus encoder after its settings, so a value here
 * wins; -1 leaves the setting's value.
 */
public final class EncoderControls
{
    /** 0 to 10, or -1. */
    public int complexity = -1;
    /** Expected packet loss in percent, 0 to 100, or -1. */
    public int packetLoss = -1;
}
