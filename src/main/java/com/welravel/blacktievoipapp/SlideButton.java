/*
 * SeekBar used as a slide-to-confirm control. A touch must begin on the thumb, moves are passed to
 * normal SeekBar dragging, and lifting the finger may fire the listener before the bar returns to
 * zero. The thumb drawable stored by setThumb supplies the bounds used for the initial hit test.
 */
package com.welravel.blacktievoipapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import app.gui.AppLog;
import core.SlideButtonListener;

public class SlideButton extends SeekBar {
    public SlideButtonListener slideListener;
    public Drawable thumbDrawable;

    // A slide only starts on the thumb; releasing it past 70 fires the listener, then it snaps back
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            // Returning false outside the thumb drops the rest of that gesture.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (!thumbDrawable.getBounds().contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    return false;
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // The check is strictly above 70, so a release at exactly 70 does nothing; the bar
                // is reset either way.
                if (getProgress() > 70) {
                    try {
                        // Failures are caught here so a listener error can't skip the reset below.
                        slideListener.handleSlide();
                    } catch (Throwable e) {
                        AppLog.getInstance().logError(2, "slidebutton handleSlide", e);
                    }
                }

                this.setProgress(0);
                // Returning before calling super keeps SeekBar from handling the release itself.
                return true;
            }

            // Moves and other non-up events reach SeekBar, which drags the thumb and updates the
            // progress.
            super.onTouchEvent(motionEvent);
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "slidebutton onTouchEvent", e);
        }

        return true;
    }

    public SlideButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setSlideButtonListener(SlideButtonListener slideButtonListener) {
        slideListener = slideButtonListener;
    }

    @Override
    public void setThumb(Drawable drawable) {
        try {
            super.setThumb(drawable);
            // The drawable is stored only after super.setThumb succeeds, so a failed call keeps
            // the previous thumb for the hit test.
            this.thumbDrawable = drawable;
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "slidebutton setThumb", e);
        }

    }
}
