/*
 * Drives one full run of the app and prints what the widget and the popup show, for a person to
 * read; it asserts nothing. The steps run in a fixed order. First it builds AppActivity and waits
 * for the first script to reach the bridge. Then it answers the hall probe and waits until the
 * widget shows a rank. Last, it clicks the widget and reads the popup panel through Host's fixed
 * child indexes.
 */
package com.cocos.game;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (start.sh): AppActivity under Robolectric, pointed at the game server through
 * jackpot.api. It does the host's part only: it moves the clock through the polls, answers the
 * hall probe as the game's script would, taps the widget, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup widget = Host.widget(activity);
        // The hall probe is answered only once at least one script has reached the bridge.
        Host.runUntil(() -> !Host.scripts().isEmpty());
        JackpotFloatOverlay.onHallProbe(true);
        Host.runUntil(() -> !Host.widgetRank(activity).isEmpty());
        System.out.println("Widget visible: " + (widget.getVisibility() == View.VISIBLE));
        System.out.println("Widget wells:   [" + Host.widgetWells(activity) + "]");
        System.out.println("Widget rank:    " + Host.widgetRank(activity));

        // The click opens the popup as a dialog, and Host.popupPanel finds it as the latest one.
        // In the panel, child 1 holds the wells, child 2 the rank text and child 3 the cash text.
        widget.performClick();
        ViewGroup panel = Host.popupPanel();
        System.out.println("Popup wells:    [" + Host.wells((ViewGroup) panel.getChildAt(1)) + "]");
        System.out.println("Popup rank:     " + Host.text(panel, 2));
        System.out.println("Popup cash:     " + Host.text(panel, 3));
    }
}
