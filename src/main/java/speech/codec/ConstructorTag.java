/*
 * Has no instances, because its only constructor is private, so null is its only value.
 */
package speech.codec;

/**
 * A marker type that only tells constructors apart; callers pass null.
 */
public final class ConstructorTag {
    private ConstructorTag() {
    }
}
