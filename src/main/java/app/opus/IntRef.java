/*
 * Mutable int holder, so a method can return an extra int through a parameter.
 */
package app.opus;

/**
 * An int a method can hand back through its arguments.
 */
public final class IntRef
{
    public int value;

    public IntRef(int value)
    {
        this.value = value;
    }
}
