/*
 * Runs AppActivity against the GameServer process that StubServer starts and checks the jackpot
 * widget end to end. It covers when the widget shows and what its wells and rank read. It also
 * covers what the popup shows and how the widget reacts to the hall probe, the support flag,
 * detach, a restarted or stopped server, and changed data. Tests write live.json and activity.json
 * before or during a run; the server reads them at each request. Host.runUntil then moves the
 * clock until the next polls bring the change to the screen.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class JackpotFloatOverlayTest {
    /**
     * Kept so that stopApp can destroy the activity through the same controller that built it.
     */
    private ActivityController<AppActivity> app;
    private AppActivity activity;
    private ViewGroup widget;

    /**
     * board(true, false, 48250, 37, 125.5) gives
     * {"betting_leaderboard_enabled":true,"betting_leaderboard":{"enabled":false,"pool_amount":48250,"my_rank":37,"my_reward_amount":125.5}}.
     * Locale.US keeps the dot in the cash.
     */
    private static String board(boolean flag, boolean boardFlag, int pool, int rank, double cash) {
        return String.format(Locale.US, "{\"betting_leaderboard_enabled\":%b,\"betting_leaderboard\":"
                + "{\"enabled\":%b,\"pool_amount\":%d,\"my_rank\":%d,\"my_reward_amount\":%s}}",
                flag, boardFlag, pool, rank, cash);
    }

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        // Without live.json the live call answers {"data":{}}, and the widget is expected to take
        // its figures from activity.json.
        StubServer.write("live.json", null);
        StubServer.write("activity.json", board(true, false, 48250, 37, 125.5));
        app = Robolectric.buildActivity(AppActivity.class).setup();
        activity = app.get();
        widget = Host.widget(activity);
    }

    @After
    public void stopApp() throws Exception {
        // Skips the activity that a test has already destroyed itself, so it is not destroyed
        // twice.
        if (!activity.isDestroyed()) app.destroy();
    }

    private boolean shown() {
        return widget.getVisibility() == View.VISIBLE;
    }

    /** Answers the hall probe as the script would, and polls until the widget shows. */
    private void showInHall() throws Exception {
        JackpotFloatOverlay.onHallProbe(true);
        assertTrue(Host.runUntil(this::shown));
    }

    @Test
    public void startAttachesHiddenUntilPollAndProbeAndDestroyRemoves() throws Exception {
        // The widget is hidden right after setup. It stays hidden after at least two scripts have
        // reached the bridge, until the probe reports the hall.
        assertFalse(shown());
        assertTrue(Host.runUntil(() -> Host.scripts().size() >= 2));
        assertFalse(shown());
        showInHall();
        // The wells are expected to read the rupee sign and then 48250, taken from activity.json.
        assertTrue(Host.runUntil(() -> Host.widgetWells(activity).equals("\u20B948250")));
        assertEquals("My Rank 37", Host.widgetRank(activity));

        // After destroy the widget must have no parent. A further 30 s of clock must evaluate no
        // new script, showing that polling has stopped.
        app.destroy();
        assertNull(widget.getParent());
        int evaluated = Host.scripts().size();
        Host.runUntil(() -> false);
        assertEquals(evaluated, Host.scripts().size());
    }

    @Test
    public void detachedOverlayAttachesAgainAndPolls() throws Exception {
        // A second overlay on the same activity. Attaching again after detach must rebuild it and
        // poll again. Host.widget finds the new widget because it is the last one added.
        JackpotFloatOverlay overlay = new JackpotFloatOverlay(activity);
        overlay.attach();
        overlay.detach();
        overlay.attach();
        widget = Host.widget(activity);
        showInHall();
        assertTrue(Host.runUntil(() -> Host.widgetWells(activity).equals("\u20B948250")));
        overlay.detach();
    }

    @Test
    public void guestLoginSendsThisDevicesCode() throws Exception {
        // ANDROID_ID is set to 5a1d, so the login body is expected to carry native-jackpot-5a1d.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d");
        // The server's place, taken by one that keeps the login bodies it is sent and answers 404.
        StubServer.stop();
        // Takes the same host and port as jackpot.api, which StubServer set on its first start, so
        // the app reaches this server unchanged.
        URI api = URI.create(System.getProperty("jackpot.api"));
        HttpServer server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        List<String> logins = new CopyOnWriteArrayList<>();
        server.createContext("/t2api/login/base", ex -> {
            logins.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 404 with no body. The login fails, but the test needs only the body the app sent.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        try {
            assertTrue(Host.runUntil(() -> !logins.isEmpty()));
        } finally {
            // Stopped in finally, so the port is freed even when the wait fails.
            server.stop(0);
        }
        // Passing the body as the message prints what was sent if the check fails.
        assertTrue(logins.get(0), logins.get(0).contains("\"device_code\":\"native-jackpot-5a1d\""));
    }

    @Test
    public void liveDataFromJackpotLiveOrLeaderboard() throws Exception {
        // A live.json with enabled true is expected to take precedence over activity.json. Pool
        // 1234567 is expected to read 999999, with no rupee sign.
        StubServer.write("live.json", "{\"enabled\":true,\"pool_amount\":1234567,\"my_rank\":7}");
        showInHall();
        assertTrue(Host.runUntil(() -> Host.widgetWells(activity).equals("999999")));
        assertEquals("My Rank 7", Host.widgetRank(activity));

        StubServer.write("live.json", null);
        // Only the inner enabled flag is true, and the widget still shows. Rank 600 is expected to
        // read "500+".
        StubServer.write("activity.json", board(false, true, 48250, 600, 0));
        assertTrue(Host.runUntil(() -> Host.widgetWells(activity).equals("\u20B948250")));
        assertEquals("My Rank 500+", Host.widgetRank(activity));

        // A new server knows no token: the activity call gets 401, and the next poll logs in again.
        StubServer.stop();
        StubServer.start();
        StubServer.write("activity.json", board(true, false, 777, 3, 0));
        // 777 is expected to be padded with zeros to five digits after the sign, giving ₹00777.
        assertTrue(Host.runUntil(() -> Host.widgetWells(activity).equals("\u20B900777")));
        assertEquals("My Rank 3", Host.widgetRank(activity));

        // With no server the polls fail. The widget is expected to stay shown with its last
        // values.
        StubServer.stop();
        Host.runUntil(() -> false);
        assertTrue(shown());
        assertEquals("\u20B900777", Host.widgetWells(activity));

        StubServer.start();
        // Both enabled flags are false, so the widget must hide.
        StubServer.write("activity.json", board(false, false, 777, 3, 0));
        assertTrue(Host.runUntil(() -> !shown()));
    }

    @Test
    public void leavingTheHallHidesWidgetAndClosesPopup() throws Exception {
        showInHall();
        widget.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // Leaving the hall must both hide the widget and close the open popup.
        JackpotFloatOverlay.onHallProbe(false);
        assertTrue(Host.runUntil(() -> !shown()));
        assertFalse(popup.isShowing());
    }

    @Test
    public void supportOpenHidesWidget() throws Exception {
        showInHall();
        // Opening support hides the widget. Closing it shows the widget again while the hall probe
        // still holds.
        JackpotFloatOverlay.setSupportOpen(true);
        assertTrue(Host.runUntil(() -> !shown()));
        JackpotFloatOverlay.setSupportOpen(false);
        assertTrue(Host.runUntil(this::shown));
    }

    @Test
    public void popupShowsPoolRankAndCashAndCloses() throws Exception {
        showInHall();
        widget.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ViewGroup panel = Host.popupPanel();
        // The popup has nine wells, padded on the left with blanks. ₹48250 takes six, leaving
        // three blanks; later, ₹1500000 takes eight, leaving one.
        assertEquals("   \u20B948250", Host.wells((ViewGroup) panel.getChildAt(1)));
        assertEquals("My Rank: 37", Host.text(panel, 2));
        // The cash is shown with two decimals after "₹ ": 125.5 reads 125.50, and 9.999 rounds to
        // 10.00.
        assertEquals("My Cash: \u20B9 125.50", Host.text(panel, 3));

        StubServer.write("activity.json", board(true, false, 1500000, 2, 9.999));
        assertTrue(Host.runUntil(() -> Host.wells((ViewGroup) panel.getChildAt(1)).equals(" \u20B91500000")));
        assertEquals("My Rank: 2", Host.text(panel, 2));
        assertEquals("My Cash: \u20B9 10.00", Host.text(panel, 3));

        // Child 4 is the detail button, which only shows a toast. A click on the panel itself
        // leaves the popup open, while child 5 closes it.
        panel.getChildAt(4).performClick();
        assertEquals("Jackpot detail coming soon", ShadowToast.getTextOfLatestToast());
        panel.performClick();
        assertTrue(popup.isShowing());
        panel.getChildAt(5).performClick();
        assertFalse(popup.isShowing());

        widget.performClick();
        ((View) Host.popupPanel().getParent()).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
