/*
 * A single callback through which the slider reports a completed slide.
 */
package core;

/**
 * Told by SlideButton when the slider was released past 70.
 */
public interface SlideButtonListener {
    void handleSlide();
}
