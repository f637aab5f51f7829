/*
 * Lets tests read the app's state from outside. runUntil advances the main looper's clock while
 * giving background threads real time. scripts first waits until the game thread has run
 * everything queued, then reads the bridge's log. The widget and popup readers reach views by
 * fixed child indexes, so any change in the overlay's view order must be matched here.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocos.lib.CocosHelper;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The host's part for the tests and the start: the clock, the engine's bridge and what the screen shows. */
final class Host {
    private Host() {}

    /** Moves the clock on in 100 ms steps, giving the network thread real time, until done or 30 s of clock. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 100 ms, which is 30 s of clock. The 15 ms real sleep gives the
        // network thread time to answer before idleFor runs what it posted. done is checked once
        // more after the loop, so the result tells whether it held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    /** The scripts that reached the engine's bridge, once the game thread has run all it was handed. */
    static List<String> scripts() {
        CountDownLatch drained = new CountDownLatch(1);
        // The game thread runs one task at a time in order. A countdown handed in now therefore
        // runs only after every script queued before it has been evaluated and logged.
        CocosHelper.runOnGameThread(drained::countDown);
        try {
            // The result of await is not checked; after 5 s the log is read as it stands.
            drained.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // The bridge logs each evaluated script under its own tag, so the messages under that tag
        // are the scripts, in order.
        return logs("CocosJavascriptJavaBridge");
    }

    /** The messages logged under a tag, in order. */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The jackpot widget: the last view over the activity's content. */
    static ViewGroup widget(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the overlay being the last child of the content view. A view added after it
        // would be returned instead.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    static String widgetWells(Activity activity) {
        // The widget's child 1, then that view's child 1, holds one GoldDigitView per character.
        return wells((ViewGroup) ((ViewGroup) widget(activity).getChildAt(1)).getChildAt(1));
    }

    static String widgetRank(Activity activity) {
        // The widget's child 0 is the rank text, as in "My Rank 37".
        return text(widget(activity), 0);
    }

    /** The popup's panel: background, wells, rank, cash, detail button, close button. */
    static ViewGroup popupPanel() {
        // Reads the most recently created dialog, so a test must open the popup before calling
        // this.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The dialog's content holds one child, and the panel is that child's first child. A test
        // clicks that outer child to close the popup from outside the panel.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static String wells(ViewGroup layer) {
        StringBuilder wells = new StringBuilder();
        for (int i = 0; i < layer.getChildCount(); i++) {
            // Each well adds its char, and a blank well adds a space: the popup's nine wells read
            // "   ₹48250".
            wells.append(((GoldDigitView) layer.getChildAt(i)).getDigit());
        }
        return wells.toString();
    }

    static String text(ViewGroup parent, int index) {
        return ((TextView) parent.getChildAt(index)).getText().toString();
    }
}
