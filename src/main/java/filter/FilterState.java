/*
 * Holds per-stage lattice history in a public array that callers update directly.
 */
package filter;

/**
 * The state of an 8-stage lattice filter: one history value per stage, carried across calls.
 */
public final class FilterState {
    public short[] history = new short[8];
}
