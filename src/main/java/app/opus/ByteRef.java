/*
 * Wraps one mutable byte; callers read value after the call returns.
 */
package app.opus;

/**
 * A byte a method can hand back through its arguments.
 */
public final class ByteRef
{
    public byte value;

    public ByteRef(byte value)
    {
        this.value = value;
    }
}
