/*
 * Checks GoldDigitView by drawing it into 40 by 60 bitmaps and comparing their pixels. An animated
 * change of digit must pass through frames that differ from where it ends, then end the same as a
 * view set without animation. Text sizes below a floor must draw the same as the floor. The
 * choreographer is paused, so frames come only when advance moves the main looper's clock.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoldDigitViewTest {

    /**
     * The view is laid out to 40 by 60 so that draw has a size, and its digit is set without
     * animation.
     */
    private static GoldDigitView digit(char c, float textSize) {
        GoldDigitView view = new GoldDigitView(RuntimeEnvironment.getApplication());
        view.setTextSizePx(textSize);
        view.layout(0, 0, 40, 60);
        view.setDigit(c, false);
        return view;
    }

    private static Bitmap drawn(GoldDigitView view) {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** One frame each 20 ms of clock. */
    private static void advance(long ms) {
        // Runs in 20 ms idles, so advance(200) gives ten frames. A time that is not a multiple of
        // 20 is rounded up: 30 gives two.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void slidesOnlyFromDigitToDigitWhenAnimated() {
        // Frames come only as the clock moves on, so the slide can be caught halfway.
        ShadowChoreographer.setPaused(true);
        Bitmap seven = drawn(digit('7', 40));
        GoldDigitView view = digit('3', 40);
        view.setDigit('7', true);
        advance(200);
        // getDigit reports the new digit at once, even though the drawing is still mid-slide after
        // 200 ms.
        assertEquals('7', view.getDigit());
        assertFalse(drawn(view).sameAs(seven));
        // After 700 ms in all, the slide must be over and the drawing equal to a 7 set without
        // animation.
        advance(500);
        assertTrue(drawn(view).sameAs(seven));

        // Without animation the new digit is drawn at once, with no frames needed.
        view.setDigit('3', false);
        assertTrue(drawn(view).sameAs(drawn(digit('3', 40))));
        GoldDigitView blank = digit(' ', 40);
        // Changing from a blank to a digit draws the digit straight away, even when animation is
        // asked for.
        blank.setDigit('7', true);
        assertTrue(drawn(blank).sameAs(seven));
    }

    @Test
    public void textSizeIsAtLeastEightPixels() {
        // 3 px draws the same as 8 px, while 12 px draws differently, so sizes below 8 are raised
        // to 8.
        assertTrue(drawn(digit('8', 3)).sameAs(drawn(digit('8', 8))));
        assertFalse(drawn(digit('8', 12)).sameAs(drawn(digit('8', 8))));
    }
}
