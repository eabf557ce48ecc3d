/*
 * Holds a single static flag, which starts false when the class loads.
 */
package app.gui;

/**
 * Screen state shared between the tabs. phoneDestroyed is set once the phone tab's fragment
 * has been destroyed.
 */
public final class UiState
{
    public static boolean phoneDestroyed = false;
}
