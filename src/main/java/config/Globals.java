/*
 * Plain static fields that the whole app reads and writes; exitRequested is volatile so a write on
 * one thread is seen on the others.
 */
package config;

/**
 * Process-wide flags. exitRequested is set when the user chose "unregister and exit", so a
 * destroyed PhoneService is not restarted; buildVariant selects variant-specific screens (59
 * keeps the second log row of Settings hidden when logging is turned on).
 */
public final class Globals
{
    public static volatile boolean exitRequested = false;
    public static int buildVariant = 0;
}
