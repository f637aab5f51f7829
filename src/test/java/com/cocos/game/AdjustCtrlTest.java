/*
 * Checks the scripts that AdjustCtrl hands to the game. Each test starts the server through
 * StubServer and sets up a live AppActivity. It then fills Adjust's public fields and calls
 * AdjustCtrl, reading the result back from the bridge log through Host.scripts and from the Adjust
 * and T2Adjust logs. The Adjust fields are static, so they are cleared after every test; otherwise
 * one test's attribution and ids would reach the next.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdjustCtrlTest {
    /**
     * The script expected for attribution(): its five set fields as one JSON string inside single
     * quotes. trackerToken stays null and is not expected in the string.
     */
    private static final String ATTRIBUTION = "nativeCallCocos.adjustCall('{\"campaign\":\"spring\","
            + "\"adgroup\":\"g1\",\"creative\":\"banner\",\"network\":\"Organic\",\"trackerName\":\"Organic\"}')";

    @Before
    public void startApp() throws Exception {
        // AppActivity's widget polls the game server: jackpot.api points it at the stand-in.
        StubServer.start();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void clearAdjust() {
        Adjust.attribution = null;
        Adjust.adid = null;
        Adjust.googleAdId = null;
    }

    private static AdjustAttribution attribution() {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.campaign = "spring";
        attribution.adgroup = "g1";
        attribution.creative = "banner";
        attribution.network = "Organic";
        attribution.trackerName = "Organic";
        return attribution;
    }

    /**
     * Sorts a copy, because the List.of on the expected side is unmodifiable and Collections.sort
     * would throw on it.
     */
    private static List<String> sorted(List<String> scripts) {
        List<String> copy = new ArrayList<>(scripts);
        Collections.sort(copy);
        return copy;
    }

    /**
     * Joins the tag's messages with newlines, so a contains check can match text such as "Session
     * Success\nmessage = ..." that runs over several lines.
     */
    private static String log(String tag) {
        return String.join("\n", Host.logs(tag));
    }

    @Test
    public void initRelaysWhatAdjustKnows() throws Exception {
        Adjust.attribution = attribution();
        Adjust.adid = "adid-1";
        Adjust.googleAdId = "gps-1";
        // true is expected to pick the sandbox environment and false the production one, as the
        // Adjust log lines below show.
        AdjustCtrl.init("token-1", true);
        // Both sides are sorted because the test does not fix the order in which the reads are
        // answered. ATTRIBUTION is expected twice: Adjust.initSdk answers the held reads and then
        // calls the attribution-changed listener.
        assertEquals(sorted(List.of(ATTRIBUTION, ATTRIBUTION,
                "nativeCallCocos.adjustCall('{\"gps_adid\":\"gps-1\"}')",
                "nativeCallCocos.adjustCall('{\"adjust_adid\":\"adid-1\"}')")), sorted(Host.scripts()));
        assertTrue(log("Adjust").contains("sandbox mode, app token token-1, log level VERBOSE"));
        // adid is set, so initSdk reports a session success whose message is "Session tracked".
        assertTrue(log("T2Adjust").contains("Session Success\nmessage = Session tracked"));
    }

    @Test
    public void initWithNothingKnownSendsEmptyIds() throws Exception {
        AdjustCtrl.init("token-2", false);
        // With every Adjust field null, exactly two empty-object scripts are expected. They are
        // compared in order, without sorting.
        assertEquals(List.of("nativeCallCocos.adjustCall('{}')", "nativeCallCocos.adjustCall('{}')"), Host.scripts());
        assertTrue(log("Adjust").contains("production mode"));
        // adid is null, so initSdk reports a failure that has willRetry true.
        assertTrue(log("T2Adjust").contains("willRetry = true"));
    }

    @Test
    public void attributionChangeRelaysSixKeysAndNullNothing() throws Exception {
        // A null attribution must produce no script. Only the second call adds one.
        AdjustCtrl.onAttributionChanged(null);
        AdjustCtrl.onAttributionChanged(attribution());
        assertEquals(List.of(ATTRIBUTION), Host.scripts());
    }
}
