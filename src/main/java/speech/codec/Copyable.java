/*
 * Marks a readable, cloneable type that can produce a copy of itself.
 */
package speech.codec;

public interface Copyable extends Readable, Cloneable {
  Copyable copy();
}
