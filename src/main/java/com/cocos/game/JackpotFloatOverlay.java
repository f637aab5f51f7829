/*
 * Builds a small floating jackpot badge in the bottom-end corner of the activity's content view
 * and keeps it updated with live pool, rank and reward figures. attach reads sizing from two JSON
 * assets, builds the views on the UI thread and starts a main-thread poll. Every two seconds the
 * poll asks the Cocos game thread to run a script that looks for an active hall node, and it
 * queues an HTTP fetch on a single background executor. Script results return through the static
 * onHallProbe and fetch results through publish, and both are posted to the main thread, where
 * applyLive and refreshVisibility update the views. Tapping the badge opens a dialog with a
 * nine-well pool strip and rank and cash labels, which later polls refresh while it shows. detach
 * stops the polling, the executor and the animations and removes the views, and the static
 * INSTANCE holds whichever overlay attached last.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Floating jackpot widget shown over the hall scene. Layout is read from
 * {@code assets/jackpot/layout.json} and {@code assets/jackpot/popup-layout.json}
 * ({@code asset_w/h}, {@code slots} in asset px).
 * Chrome anim: {@code anim/frame_*.png}. Sweep: {@code sweep/frame_*.png}.
 * HTTP runs on a background thread only.
 */
public final class JackpotFloatOverlay {

    /**
     * Base URL for every request; the system property jackpot.api overrides the built-in default
     * and is read once, when the class loads.
     */
    private static final String API = System.getProperty("jackpot.api", "https://service.example/t2api");
    private static final char RUPEE = '\u20B9';
    private static final int GOLD = Color.rgb(0xFF, 0xD6, 0x40);
    private static final int RANK_COLOR = Color.rgb(230, 200, 140);
    /**
     * Delay between poll ticks; the first tick runs 1800 ms after attach builds the views.
     */
    private static final long POLL_MS = 2000L;

    /**
     * Lets the static bridge entry points reach the live overlay; detach clears it only if it
     * still points at this instance, so an older overlay detaching late leaves a newer one in
     * place.
     */
    private static final AtomicReference<JackpotFloatOverlay> INSTANCE = new AtomicReference<>(null);

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Not final because detach shuts the executor down and the next attach replaces it; its single
     * thread runs fetches one at a time, in the order ticks queue them.
     */
    private ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Written and read only on the executor thread inside fetchLive; cleared when the activity
     * list call fails, so the following tick logs in again.
     */
    private final AtomicReference<String> userToken = new AtomicReference<>(null);

    /**
     * Set through setSupportOpen on the main thread; true hides the badge whatever the other two
     * conditions say.
     */
    private volatile boolean supportOpen;
    /** True when Cocos scene tree contains a node named {@code hall} (see HALL_PROBE_JS). */
    private volatile boolean inHall;
    /** Leaderboard enabled flag from the last poll. */
    private boolean liveEnabled;
    /**
     * Stops a second attach from building a second view tree; detach resets it.
     */
    private boolean attached;

    private FrameLayout root;
    private FrameLayout chromeHost;
    private ImageView animView;
    private ImageView sweepView;
    private FrameLayout digitLayer;
    /**
     * One view per well of the six-well strip, filled by index from formatFloatWells in applyLive.
     */
    private GoldDigitView[] digits = new GoldDigitView[6];
    private TextView rankOverlay;
    private Dialog popup;
    /**
     * Replaced with a fresh empty array each time the popup is built or dismissed;
     * refreshPopupTexts skips null entries, so after dismissal nothing is written.
     */
    private GoldDigitView[] popupDigits = new GoldDigitView[9];
    private TextView popupRank;
    private TextView popupCash;

    /**
     * Pool, rank and cash from the last applyLive that passed its enabled and in-hall checks; the
     * popup reads them when it is built and when it is refreshed.
     */
    private int livePool;
    /**
     * -1 means no amount has been shown yet, which keeps the first applyLive from animating the
     * digits.
     */
    private int lastAmount = -1;
    /**
     * 999 is the default rank; formatRank shows any value of 500 or more as 500+.
     */
    private int liveRank = 999;
    private double liveCash;

    /** layout.json — asset_w/h, slots, design_width_dp, anim_* */
    private int assetW = 167;
    private int assetH = 128;
    /**
     * digitTop and digitBottom bound the digit band vertically in the asset pixel space; the sweep
     * strip is placed from them as well.
     */
    private int digitTop = 90;
    private int digitBottom = 114;
    /**
     * Each pair is the left and right edge of one well in the asset_w by asset_h pixel space;
     * layoutGoldDigits scales them to view pixels.
     */
    private int[][] slots = {{5, 31}, {37, 56}, {62, 81}, {87, 106}, {112, 131}, {137, 162}};
    /**
     * Badge width in dp; attach derives the height from it and the asset_w to asset_h ratio.
     */
    private int designWdp = 98;
    private float designHdp = 75.1f;
    /**
     * Height of the rank label strip above the chrome; attach adds it to the root height.
     */
    private float rankHeightDp = 15f;
    private int marginEndDp = 8;
    private int marginBottomDp = 148;
    /**
     * Frame counts and per-frame durations for the chrome and sweep loops; the builders raise
     * counts to at least 1 and durations to at least 40 ms.
     */
    private int animFrames = 25;
    private int animDurationMs = 50;
    private int sweepFrames = 25;
    private int sweepDurationMs = 55;

    /** popup-layout.json — popup panel px + slots + label/button anchors (fractions of panel width or height). */
    private int popAssetW = 718;
    private int popAssetH = 408;
    private int popDigitTop = 182;
    private int popDigitBottom = 232;
    /**
     * Nine well edges in the popup panel's asset pixel space, scaled by layoutGoldDigits against
     * popAssetW and popAssetH.
     */
    private int[][] popSlots = {
        {51, 116}, {120, 186}, {190, 255}, {257, 323}, {325, 392},
        {394, 461}, {463, 528}, {531, 598}, {601, 667},
    };
    private float rankLeftRatio = 0.07f;   // rank/cash label left inset
    private float rankBottomRatio = 0.055f; // rank label bottom inset
    private float cashBottomRatio = 0.015f; // cash label bottom inset
    private float detailRightRatio = 0.06f; // detail button right inset
    private float detailBottomRatio = 0.035f;
    private float detailWRatio = 0.155f;   // detail button width fraction of panel
    private float closeSizeRatio = 0.085f; // close button diameter fraction of panel width
    private float closeTopRatio = 0.015f;  // close button top inset fraction
    private float closeRightRatio = 0.015f; // close button right inset fraction

    /**
     * Copies the first n [left, right] pairs; a missing or non-numeric pair throws, and the caller
     * then keeps the slots it already has.
     */
    private static int[][] parseSlots(JSONArray arr, int n) throws Exception {
        int[][] out = new int[n][2];
        for (int i = 0; i < n; i++) {
            JSONArray pair = arr.getJSONArray(i);
            out[i][0] = pair.getInt(0);
            out[i][1] = pair.getInt(1);
        }
        return out;
    }

    /**
     * Main-thread loop: each run asks the game thread to probe for the hall, queues a network
     * fetch, then schedules itself again, so it repeats until detach removes it.
     */
    private final Runnable pollTick = new Runnable() {
        @Override
        public void run() {
            probeHallScene();
            fetchLive();
            // Rescheduling right after queuing means a slow request does not delay the ticks;
            // queued fetches wait their turn on the single executor thread.
            main.postDelayed(this, POLL_MS);
        }
    };

    /** Called from JS through the Cocos bridge; hands the result to the main thread. */
    public static void onHallProbe(boolean inHall) {
        // Null before any attach and after detach, and then the probe result is dropped.
        JackpotFloatOverlay self = INSTANCE.get();
        if (self == null) return;
        // This call arrives on the Cocos game thread, so the state change moves to the main
        // thread, where the views live.
        self.main.post(() -> self.setInHall(inHall));
    }

    /** Hides the widget while support is open; applied on the main thread. */
    public static void setSupportOpen(boolean open) {
        JackpotFloatOverlay self = INSTANCE.get();
        if (self == null) return;
        self.main.post(() -> {
            self.supportOpen = open;
            self.refreshVisibility();
        });
    }

    /**
     * Leaving the hall also closes the popup; entering the hall reveals the badge only once
     * refreshVisibility's other conditions hold.
     */
    private void setInHall(boolean hall) {
        // An unchanged value still refreshes, so every probe repeats the visibility decision even
        // when nothing changed.
        if (inHall == hall) {
            refreshVisibility();
            return;
        }
        inHall = hall;
        if (!hall) {
            dismissPopup();
        }
        refreshVisibility();
    }

    private void refreshVisibility() {
        if (root == null) return;
        // All three conditions must hold; for example, the leaderboard enabled by the last poll
        // and the hall found, but support open, gives GONE.
        boolean show = liveEnabled && inHall && !supportOpen;
        root.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public JackpotFloatOverlay(Activity activity) {
        this.activity = activity;
    }

    /**
     * Resets the hall and enabled flags so the badge starts hidden until a probe and a poll both
     * report true.
     */
    public void attach() {
        if (attached) return;
        attached = true;
        INSTANCE.set(this);
        // A detach shut the previous executor down, so a new attach polls through a new one.
        if (net.isShutdown()) net = Executors.newSingleThreadExecutor();
        inHall = false;
        liveEnabled = false;
        // Metrics load on the calling thread before the UI runnable, which reads them when it
        // sizes the views.
        loadLayoutMetrics();
        loadPopupMetrics();

        // View creation is posted to the UI thread; if the content view is missing, nothing is
        // built and polling never starts.
        activity.runOnUiThread(() -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) return;

            float d = activity.getResources().getDisplayMetrics().density;
            int wPx = (int) (designWdp * d);
            // Example at density 2 with the defaults: wPx is 196 and hPx is round(196 × 128 / 167)
            // = 150, so the root becomes 150 + 30 = 180 px tall to hold the rank strip.
            int hPx = Math.max(1, Math.round(wPx * ((float) assetH / assetW)));

            root = new FrameLayout(activity);
            FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(
                    wPx, hPx + (int) (rankHeightDp * d));
            // Anchored to the bottom-end corner of the content view and moved inward by the two dp
            // margins.
            rootLp.gravity = Gravity.END | Gravity.BOTTOM;
            rootLp.setMargins(0, 0, (int) (marginEndDp * d), (int) (marginBottomDp * d));
            root.setLayoutParams(rootLp);
            root.setClickable(true);
            root.setFocusable(true);
            root.setClipChildren(false);
            root.setClipToPadding(false);
            root.setBackgroundColor(Color.TRANSPARENT);
            // The whole badge is the tap target, and a tap opens the popup on the main thread.
            root.setOnClickListener(v -> showJackpotPopup());

            rankOverlay = new TextView(activity);
            rankOverlay.setTextColor(RANK_COLOR);
            rankOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            rankOverlay.setTypeface(Typeface.DEFAULT_BOLD);
            rankOverlay.setGravity(Gravity.CENTER);
            rankOverlay.setIncludeFontPadding(false);
            rankOverlay.setShadowLayer(2.5f * d, 0, d, Color.rgb(40, 0, 70));

            FrameLayout.LayoutParams rankLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) (rankHeightDp * d));
            rankLp.gravity = Gravity.TOP;
            root.addView(rankOverlay, rankLp);

            chromeHost = new FrameLayout(activity);
            // The chrome host takes the asset-shaped box at the bottom of root, under the rank
            // strip at the top.
            FrameLayout.LayoutParams chromeLp = new FrameLayout.LayoutParams(wPx, hPx);
            chromeLp.gravity = Gravity.BOTTOM;
            root.addView(chromeHost, chromeLp);

            animView = new ImageView(activity);
            animView.setScaleType(ImageView.ScaleType.FIT_XY);
            animView.setBackgroundColor(Color.TRANSPARENT);
            AnimationDrawable anim = buildAnimDrawable();
            // Fallback order: the animated frames when at least two load, then the static chrome
            // image, then the blank image; if none of them decode, the view stays empty.
            if (anim != null) {
                animView.setImageDrawable(anim);
                anim.start();
            } else {
                Bitmap chrome = decodeAsset("jackpot/myrank-float-chrome.png");
                if (chrome != null) animView.setImageBitmap(chrome);
                else {
                    Bitmap blank = decodeAsset("jackpot/myrank-float-blank.png");
                    if (blank != null) animView.setImageBitmap(blank);
                }
            }
            chromeHost.addView(animView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            digitLayer = new FrameLayout(activity);
            // Added after the animation view, so the digits draw over the chrome.
            digitLayer.setClipChildren(true);
            chromeHost.addView(digitLayer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            for (int i = 0; i < 6; i++) {
                GoldDigitView digit = new GoldDigitView(activity);
                digits[i] = digit;
                digitLayer.addView(digit);
            }
            // Uses the badge's own wPx and hPx as the view size, with the six-slot layout and text
            // at 82 % of the band height.
            layoutGoldDigits(digitLayer, digits, slots, assetW, assetH, digitTop, digitBottom,
                    wPx, hPx, 0.82f);

            // Gold sweep over the digit band, padded a little above and below
            sweepView = new ImageView(activity);
            sweepView.setScaleType(ImageView.ScaleType.FIT_XY);
            sweepView.setClickable(false);
            AnimationDrawable sweep = buildSweepDrawable();
            if (sweep != null) {
                sweepView.setImageDrawable(sweep);
                sweep.start();
            }
            float vScaleP = (float) hPx / assetH;
            int sweepPadTopPx = (int) (4f * d);
            int sweepPadBottomPx = (int) (8f * d);
            // Example at density 2 with the defaults: vertical scale 150 / 128 ≈ 1.172 and pads of
            // 8 and 16 px give a top of round(90 × 1.172) − 8 = 97 and a height of round(24 ×
            // 1.172) + 16 = 44 px.
            int sweepTopPx = Math.round(digitTop * vScaleP) - sweepPadTopPx;
            int sweepHPx = Math.round((digitBottom - digitTop) * vScaleP) + sweepPadBottomPx;
            FrameLayout.LayoutParams sweepLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Math.max(1, sweepHPx));
            // A pad larger than the scaled top would give a negative margin, so the margin is
            // clamped to zero.
            sweepLp.topMargin = Math.max(0, sweepTopPx);
            chromeHost.addView(sweepView, sweepLp);

            // Starts hidden; only applyLive and the probe results make it visible.
            root.setVisibility(View.GONE);
            content.addView(root);
            main.postDelayed(pollTick, 1800L);
        });
    }

    /**
     * Loads sweep/frame_01.png upward and skips frames that fail to decode, so gaps in the
     * numbering only shorten the loop; returns null when fewer than two frames load, so the caller
     * can leave the view empty.
     */
    private AnimationDrawable buildSweepDrawable() {
        AnimationDrawable drawable = new AnimationDrawable();
        drawable.setOneShot(false);
        int frames = Math.max(1, sweepFrames);
        int duration = Math.max(40, sweepDurationMs);
        int loaded = 0;
        for (int i = 1; i <= frames; i++) {
            Bitmap bmp = decodeAsset(String.format(Locale.US, "jackpot/sweep/frame_%02d.png", i));
            if (bmp != null) {
                drawable.addFrame(new BitmapDrawable(activity.getResources(), bmp), duration);
                loaded++;
            }
        }
        if (loaded < 2) return null;
        return drawable;
    }

    /**
     * Same procedure as buildSweepDrawable for the anim frame set; null sends attach to the static
     * chrome fallback.
     */
    private AnimationDrawable buildAnimDrawable() {
        AnimationDrawable drawable = new AnimationDrawable();
        drawable.setOneShot(false);
        int frames = Math.max(1, animFrames);
        int duration = Math.max(40, animDurationMs);
        int loaded = 0;
        for (int i = 1; i <= frames; i++) {
            Bitmap bmp = decodeAsset(String.format(Locale.US, "jackpot/anim/frame_%02d.png", i));
            if (bmp != null) {
                drawable.addFrame(new BitmapDrawable(activity.getResources(), bmp), duration);
                loaded++;
            }
        }
        if (loaded < 2) return null;
        return drawable;
    }

    /**
     * Places each digit view by scaling its slot edges and the shared top and bottom band from
     * reference asset pixels to the given view size; only the first min(views, slots) entries are
     * laid out.
     */
    private void layoutGoldDigits(
            FrameLayout layer,
            GoldDigitView[] digitViews,
            int[][] slotRects,
            int refW,
            int refH,
            int top,
            int bottom,
            int viewW,
            int viewH,
            float textScale) {
        float sx = (float) viewW / refW;
        float sy = (float) viewH / refH;
        int topPx = Math.round(top * sy);
        // Example with the defaults at density 2: sy ≈ 1.172, top round(105.5) = 105, bottom
        // round(133.6) = 134, so the height is 29 px and the text 29 × 0.82 ≈ 23.8 px.
        int hPx = Math.max(1, Math.round(bottom * sy) - topPx);
        float textPx = hPx * textScale;
        int count = Math.min(digitViews.length, slotRects.length);
        for (int i = 0; i < count; i++) {
            int leftPx = Math.round(slotRects[i][0] * sx);
            // Example: slot {5, 31} with sx = 196 / 167 ≈ 1.174 gives left 6 and right 36, a 30 px
            // wide view; widths never drop below 1.
            int wPx = Math.max(1, Math.round(slotRects[i][1] * sx) - leftPx);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wPx, hPx);
            lp.leftMargin = leftPx;
            lp.topMargin = topPx;
            digitViews[i].setLayoutParams(lp);
            digitViews[i].setTextSizePx(textPx);
        }
    }

    /**
     * Each key falls back to the value already held; a missing asset or bad JSON ends the load,
     * but fields assigned before the failure keep their new values.
     */
    private void loadLayoutMetrics() {
        try (InputStream is = activity.getAssets().open("jackpot/layout.json")) {
            JSONObject o = readJson(is);
            assetW = o.optInt("asset_w", assetW);
            assetH = o.optInt("asset_h", assetH);
            digitTop = o.optInt("digit_top", digitTop);
            digitBottom = o.optInt("digit_bottom", digitBottom);
            designWdp = (int) Math.round(o.optDouble("design_width_dp", designWdp));
            designHdp = (float) o.optDouble("design_height_dp", designHdp);
            rankHeightDp = (float) o.optDouble("rank_height_dp", rankHeightDp);
            marginEndDp = (int) Math.round(o.optDouble("margin_end_dp", marginEndDp));
            marginBottomDp = (int) Math.round(o.optDouble("margin_bottom_dp", marginBottomDp));
            animFrames = o.optInt("anim_frames", animFrames);
            animDurationMs = o.optInt("anim_duration_ms", animDurationMs);
            sweepFrames = o.optInt("sweep_frames", sweepFrames);
            sweepDurationMs = o.optInt("sweep_duration_ms", sweepDurationMs);
            JSONArray arr = o.optJSONArray("slots");
            // Slots are replaced only when exactly six pairs are present.
            if (arr != null && arr.length() == 6) slots = parseSlots(arr, 6);
        } catch (Throwable ignored) {
            // defaults
        }
    }

    /**
     * Same rules as loadLayoutMetrics, applied to the popup asset; slots need exactly nine pairs.
     */
    private void loadPopupMetrics() {
        try (InputStream is = activity.getAssets().open("jackpot/popup-layout.json")) {
            JSONObject o = readJson(is);
            popAssetW = o.optInt("asset_w", popAssetW);
            popAssetH = o.optInt("asset_h", popAssetH);
            popDigitTop = o.optInt("digit_top", popDigitTop);
            popDigitBottom = o.optInt("digit_bottom", popDigitBottom);
            rankLeftRatio = (float) o.optDouble("rank_left_ratio", rankLeftRatio);
            rankBottomRatio = (float) o.optDouble("rank_bottom_ratio", rankBottomRatio);
            cashBottomRatio = (float) o.optDouble("cash_bottom_ratio", cashBottomRatio);
            detailRightRatio = (float) o.optDouble("detail_right_ratio", detailRightRatio);
            detailBottomRatio = (float) o.optDouble("detail_bottom_ratio", detailBottomRatio);
            detailWRatio = (float) o.optDouble("detail_w_ratio", detailWRatio);
            closeSizeRatio = (float) o.optDouble("close_size_ratio", closeSizeRatio);
            closeTopRatio = (float) o.optDouble("close_top_ratio", closeTopRatio);
            closeRightRatio = (float) o.optDouble("close_right_ratio", closeRightRatio);
            JSONArray arr = o.optJSONArray("slots");
            if (arr != null && arr.length() == 9) popSlots = parseSlots(arr, 9);
        } catch (Throwable ignored) {
            // defaults
        }
    }

    /**
     * Joins the lines without separators before parsing; the caller closes the stream.
     */
    private static JSONObject readJson(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        return new JSONObject(sb.toString());
    }

    /**
     * Returns null for a missing asset or for a stream BitmapFactory cannot decode, and callers
     * take null as the signal to fall back.
     */
    private Bitmap decodeAsset(String asset) {
        try (InputStream is = activity.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(is);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Can be called off the main thread, because the view teardown is posted to the UI thread.
     */
    public void detach() {
        attached = false;
        INSTANCE.compareAndSet(this, null);
        main.removeCallbacks(pollTick);
        // shutdownNow interrupts an in-flight request and rejects later fetches until attach makes
        // a new executor. Results already posted are dropped by applyLive once root is null.
        net.shutdownNow();
        // View teardown runs on the UI thread after the flag and executor changes above.
        activity.runOnUiThread(() -> {
            dismissPopup();
            if (animView != null && animView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) animView.getDrawable()).stop();
            }
            if (sweepView != null && sweepView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) sweepView.getDrawable()).stop();
            }
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            // With root cleared, applyLive and refreshVisibility do nothing for results still
            // queued on the main handler.
            root = null;
        });
    }

    /**
     * Each request runs on the executor: first the public jackpot endpoint, and only when that
     * lacks pool_amount, the authenticated activity list, with a guest login when no token is
     * held.
     */
    private void fetchLive() {
        net.execute(() -> {
            try {
                // No token is sent here; a null result covers network errors and non-2xx replies
                // alike.
                JSONObject jackpot = getJson(API + "/jackpot/live", null, "GET", null);
                if (jackpot != null) {
                    JSONObject jData = jackpot.optJSONObject("data");
                    if (jData != null && jData.has("pool_amount")) {
                        // Passes the data object straight to publish, which reads enabled,
                        // pool_amount, my_rank and my_reward_amount from it; unless enabled is
                        // true there, the badge stays hidden.
                        publish(jData);
                        return;
                    }
                }

                String token = userToken.get();
                if (token == null || token.isEmpty()) {
                    token = guestLogin();
                    // A failed login leaves the token empty, so the next tick tries again.
                    if (token != null) userToken.set(token);
                }
                if (token == null) return;

                JSONObject activityResp = getJson(API + "/activity/list", token, "POST", "{}");
                if (activityResp == null) {
                    // Any failure here drops the cached token, so the next tick logs in again
                    // before it retries.
                    userToken.set(null);
                    return;
                }
                JSONObject aData = activityResp.optJSONObject("data");
                if (aData == null) return;

                boolean enabled = aData.optBoolean("betting_leaderboard_enabled", false);
                JSONObject board = aData.optJSONObject("betting_leaderboard");
                if (board == null) board = new JSONObject();
                // Enabled when either the top-level flag or the board's own flag is true.
                if (!enabled) enabled = board.optBoolean("enabled", false);

                // Rebuilt under the keys publish reads, with 0, 999 and 0 as defaults when the
                // board omits them.
                JSONObject payload = new JSONObject();
                payload.put("enabled", enabled);
                payload.put("pool_amount", board.optInt("pool_amount", 0));
                payload.put("my_rank", board.optInt("my_rank", 999));
                payload.put("my_reward_amount", board.optDouble("my_reward_amount", 0));
                publish(payload);
            } catch (Throwable ignored) {
                // offline — keep last state
            }
        });
    }

    /**
     * Registers a device-derived guest and returns its token, or null when the call fails or the
     * reply has no data.token.
     */
    private String guestLogin() throws Exception {
        JSONObject body = new JSONObject();
        body.put("device_code", "native-jackpot-"
                + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        body.put("channel_code", "99999");
        JSONObject login = getJson(API + "/login/base", null, "POST", body.toString());
        if (login == null) return null;
        JSONObject data = login.optJSONObject("data");
        return data != null ? data.optString("token", null) : null;
    }

    /**
     * Runs on the executor thread and extracts primitives there, so only plain values cross to the
     * main thread.
     */
    private void publish(JSONObject data) {
        boolean enabled = data.optBoolean("enabled", false);
        int pool = data.optInt("pool_amount", 0);
        // Missing fields become disabled, pool 0, rank 999 and cash 0.
        int rank = data.optInt("my_rank", 999);
        double cash = data.optDouble("my_reward_amount", 0);
        main.post(() -> applyLive(enabled, pool, rank, cash));
    }

    /**
     * Returns the parsed body only for 2xx replies; every other outcome, including timeouts,
     * errors and unparsable JSON, yields null.
     */
    private JSONObject getJson(String url, String token, String method, String bodyText) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Six-second limits on connecting and on reading bound how long one stuck call holds
            // the single executor thread.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            if (token != null && !token.isEmpty()) {
                // The token goes into the header as it is, with no scheme prefix.
                conn.setRequestProperty("Authorization", token);
            }
            // Only a POST with a body writes output; the GET to the jackpot endpoint sends none.
            if ("POST".equals(method) && bodyText != null) {
                conn.setDoOutput(true);
                byte[] payload = bodyText.getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }
            int code = conn.getResponseCode();
            // Non-2xx bodies are read from the error stream and then thrown away by the status
            // check below.
            InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            if (code < 200 || code >= 300) return null;
            return new JSONObject(sb.toString());
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Disconnect runs on every path, including the early null returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Main thread only; a null root means detach has run, so late results are dropped.
     */
    private void applyLive(boolean enabled, int amount, int rank, double cash) {
        if (root == null) return;
        liveEnabled = enabled;
        // Visibility updates even when the rest is skipped, so a disabled result hides the badge
        // at once.
        refreshVisibility();
        // When disabled or outside the hall, the stored pool, rank and cash keep their last
        // values.
        if (!enabled || !inHall) {
            return;
        }

        livePool = amount;
        liveRank = rank;
        liveCash = cash;

        if (rankOverlay != null) {
            rankOverlay.setText("My Rank " + formatRank(rank));
            rankOverlay.setVisibility(View.VISIBLE);
        }

        // Negative amounts show as zero.
        int safe = Math.max(0, amount);
        char[] wells = formatFloatWells(safe);
        // Example: a first apply of 4321 shows it without animation, a later 4400 animates, and a
        // repeated 4400 does not.
        boolean animate = lastAmount >= 0 && safe != lastAmount;
        for (int i = 0; i < 6; i++) {
            digits[i].setDigit(wells[i], animate);
        }
        lastAmount = safe;
        // Keeps an open popup in step with the same values.
        refreshPopupTexts();
    }

    /** 6 wells — rupee plus five digits below 100000, otherwise six digits capped at 999999. */
    private static char[] formatFloatWells(int amount) {
        // Example: 4321 becomes "04321" behind the rupee sign, giving ₹04321; 123456 fills all six
        // wells with no sign; 2,000,000 is capped to 999999.
        char[] wells = new char[6];
        Arrays.fill(wells, ' ');
        int safe = Math.max(0, amount);
        if (safe < 100_000) {
            String raw = String.format(Locale.US, "%05d", safe);
            wells[0] = RUPEE;
            for (int i = 0; i < 5; i++) {
                wells[i + 1] = raw.charAt(i);
            }
        } else {
            String raw = String.format(Locale.US, "%06d", Math.min(999_999, safe));
            for (int i = 0; i < 6; i++) {
                wells[i] = raw.charAt(i);
            }
        }
        return wells;
    }

    /** 9 wells for popup strip (rupee + amount, right-aligned). */
    private static char[] formatPopupWells(int amount) {
        char[] wells = new char[9];
        Arrays.fill(wells, ' ');
        // Clamps the amount to 0..99,999,999, so the value with its sign is at most nine
        // characters.
        String value = RUPEE + String.valueOf(Math.max(0, Math.min(99_999_999, amount)));
        if (value.length() > 9) value = value.substring(value.length() - 9);
        // Right-aligns with leading blanks; example: 4321 gives "₹4321", five characters starting
        // at index 4 after four spaces.
        int start = 9 - value.length();
        for (int i = 0; i < value.length(); i++) {
            wells[start + i] = value.charAt(i);
        }
        return wells;
    }

    private void refreshPopupTexts() {
        // Does nothing unless the popup is showing.
        if (popup == null || !popup.isShowing()) return;
        if (popupDigits != null) {
            char[] wells = formatPopupWells(livePool);
            for (int i = 0; i < popupDigits.length; i++) {
                if (popupDigits[i] != null) {
                    // Passes animate as true on every refresh, even when a digit has not changed.
                    popupDigits[i].setDigit(wells[i], true);
                }
            }
        }
        if (popupRank != null) {
            popupRank.setText("My Rank: " + formatRank(liveRank));
        }
        if (popupCash != null) {
            // Two decimals after the rupee sign; for example, 12.5 shows as "My Cash: ₹ 12.50".
            popupCash.setText(String.format(Locale.US, "My Cash: %c %.2f", RUPEE, liveCash));
        }
    }

    private static String formatRank(int rank) {
        // Ranks of 500 and above, the 999 default included, read 500+.
        return rank >= 500 ? "500+" : String.valueOf(rank);
    }

    /**
     * Builds a new popup on each tap and closes any open one first, so only one dialog exists at a
     * time.
     */
    private void showJackpotPopup() {
        if (activity.isFinishing()) return;
        dismissPopup();

        float d = activity.getResources().getDisplayMetrics().density;
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;

        FrameLayout scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(Color.argb(170, 0, 0, 0));
        // Tapping the dimmed area outside the panel closes the popup.
        scrim.setOnClickListener(v -> dismissPopup());

        Bitmap popupBmp = decodeAsset("jackpot/jackpot-popup-panel.png");
        // When the panel image decodes, its pixel size sets the aspect ratio; otherwise popAssetW
        // and popAssetH do.
        int coordW = popupBmp != null ? popupBmp.getWidth() : popAssetW;
        int coordH = popupBmp != null ? popupBmp.getHeight() : popAssetH;
        float popAR = (float) coordH / coordW;
        // Panel width is 92 % of the screen but at most 360 dp; example: a 1080 px screen at
        // density 2.75 gives min(993, 990) = 990 px.
        int pw = Math.min((int) (screenW * 0.92f), (int) (360 * d));
        // With the 718 × 408 defaults and a width of 990, the height is round(990 × 408 / 718) =
        // 563 px.
        int ph = Math.max(1, Math.round(pw * popAR));

        FrameLayout panel = new FrameLayout(activity);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(pw, ph);
        panelLp.gravity = Gravity.CENTER;
        panel.setLayoutParams(panelLp);
        panel.setClickable(true);
        panel.setClipChildren(false);
        // An empty listener consumes taps on the panel, so they do not reach the scrim and close
        // the popup.
        panel.setOnClickListener(v -> { /* swallow */ });

        ImageView panelBg = new ImageView(activity);
        panelBg.setScaleType(ImageView.ScaleType.FIT_XY);
        if (popupBmp != null) panelBg.setImageBitmap(popupBmp);
        panel.addView(panelBg, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout digitLayer = new FrameLayout(activity);
        digitLayer.setClipChildren(true);
        panel.addView(digitLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        popupDigits = new GoldDigitView[9];
        // Falls back to the badge's last amount when no positive live pool is stored, and to 0
        // when nothing has been shown yet.
        int poolShown = livePool > 0 ? livePool : Math.max(0, lastAmount);
        char[] wells = formatPopupWells(poolShown);
        for (int i = 0; i < 9; i++) {
            GoldDigitView gd = new GoldDigitView(activity);
            gd.setDigit(wells[i], false);
            popupDigits[i] = gd;
            digitLayer.addView(gd);
        }
        // Slot coordinates are scaled from popAssetW and popAssetH, the popup-layout.json space,
        // to the panel size.
        layoutGoldDigits(digitLayer, popupDigits, popSlots, popAssetW, popAssetH,
                popDigitTop, popDigitBottom, pw, ph, 0.84f);

        // Rank + cash — tunable via popup-layout ratios
        float labelSp = 13f;
        popupRank = new TextView(activity);
        popupRank.setText("My Rank: " + formatRank(liveRank));
        popupRank.setTextColor(GOLD);
        popupRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSp);
        popupRank.setTypeface(Typeface.DEFAULT_BOLD);
        popupRank.setIncludeFontPadding(false);
        popupRank.setShadowLayer(2f * d, 0, d, Color.rgb(40, 0, 80));
        FrameLayout.LayoutParams rankLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rankLp.gravity = Gravity.BOTTOM | Gravity.START;
        rankLp.leftMargin = (int) (pw * rankLeftRatio);
        // The rank label sits above the cash label by an extra 4.5 % of panel height on top of
        // rankBottomRatio; example with ph 563 and the default 0.055: (int)(563 × 0.1) = 56 px.
        rankLp.bottomMargin = (int) (ph * (rankBottomRatio + 0.045f));
        panel.addView(popupRank, rankLp);

        popupCash = new TextView(activity);
        popupCash.setText(String.format(Locale.US, "My Cash: %c %.2f", RUPEE, liveCash));
        popupCash.setTextColor(GOLD);
        popupCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSp);
        popupCash.setTypeface(Typeface.DEFAULT_BOLD);
        popupCash.setIncludeFontPadding(false);
        popupCash.setShadowLayer(2f * d, 0, d, Color.rgb(40, 0, 80));
        FrameLayout.LayoutParams cashLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cashLp.gravity = Gravity.BOTTOM | Gravity.START;
        // Uses the same left inset as the rank label, so the two lines align.
        cashLp.leftMargin = (int) (pw * rankLeftRatio);
        cashLp.bottomMargin = (int) (ph * cashBottomRatio);
        panel.addView(popupCash, cashLp);

        ImageView detailBtn = new ImageView(activity);
        Bitmap detailBmp = decodeAsset("jackpot/detail-btn.png");
        if (detailBmp != null) {
            detailBtn.setImageBitmap(detailBmp);
            detailBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            detailBtn.setBackgroundColor(Color.rgb(90, 40, 160));
        }
        detailBtn.setClickable(true);
        int dbW = (int) (pw * detailWRatio);
        int dbH;
        if (detailBmp != null) {
            // Keeps the button image's own aspect ratio; without the image, the height falls back
            // to 8 % of panel height.
            float detailAR = (float) detailBmp.getHeight() / detailBmp.getWidth();
            dbH = Math.max(1, Math.round(dbW * detailAR));
        } else {
            dbH = (int) (ph * 0.08f);
        }
        FrameLayout.LayoutParams detailLp = new FrameLayout.LayoutParams(dbW, dbH);
        detailLp.gravity = Gravity.BOTTOM | Gravity.END;
        detailLp.rightMargin = (int) (pw * detailRightRatio);
        detailLp.bottomMargin = (int) (ph * detailBottomRatio);
        // Tapping the detail button only shows a toast.
        detailBtn.setOnClickListener(v ->
                Toast.makeText(activity, "Jackpot detail coming soon", Toast.LENGTH_SHORT).show());
        panel.addView(detailBtn, detailLp);

        TextView closeBtn = new TextView(activity);
        closeBtn.setText("\u2715");
        closeBtn.setTextColor(GOLD);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setTypeface(Typeface.DEFAULT_BOLD);
        closeBtn.setIncludeFontPadding(false);
        GradientDrawable closeOval = new GradientDrawable();
        closeOval.setShape(GradientDrawable.OVAL);
        closeOval.setColor(Color.argb(220, 72, 18, 128));
        closeOval.setStroke(Math.max(2, (int) (1.5f * d)), GOLD);
        closeBtn.setBackground(closeOval);
        // A square sized from the panel width; example: 990 × 0.085 gives 84 px.
        int closeSize = (int) (pw * closeSizeRatio);
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(closeSize, closeSize);
        closeLp.gravity = Gravity.TOP | Gravity.END;
        closeLp.topMargin = (int) (ph * closeTopRatio);
        closeLp.rightMargin = (int) (pw * closeRightRatio);
        closeBtn.setOnClickListener(v -> dismissPopup());
        panel.addView(closeBtn, closeLp);

        scrim.addView(panel);

        // A translucent full-screen dialog without a title hosts the scrim; the window's dim is
        // cleared because the scrim draws its own 170-alpha black.
        popup = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(scrim);
        // Back presses and outside touches both cancel the dialog.
        popup.setCancelable(true);
        popup.setCanceledOnTouchOutside(true);
        Window w = popup.getWindow();
        if (w != null) {
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        popup.show();
    }

    /**
     * Clears the popup and its view references so refreshPopupTexts stops writing to them; a
     * failing dismiss is ignored, so the references are still cleared.
     */
    private void dismissPopup() {
        if (popup != null) {
            try {
                if (popup.isShowing()) popup.dismiss();
            } catch (Throwable ignored) {
            }
            popup = null;
            popupDigits = new GoldDigitView[9];
            popupRank = null;
            popupCash = null;
        }
    }

    /**
     * Walks the active scene tree for a node named {@code hall} and reports the result
     * back through {@link #onHallProbe(boolean)}.
     */
    private static final String HALL_PROBE_JS =
        "(function(){try{var h=false;var s=cc.director.getScene();"
        + "function w(n){if(!n||!n.activeInHierarchy)return;"
        + "if(n.name==='hall'){h=true;return;}"
        + "var c=n.children;if(!c)return;"
        + "for(var i=0;i<c.length;i++){w(c[i]);if(h)return;}}"
        + "if(s)w(s);"
        + "jsb.reflection.callStaticMethod("
        +   "'com/cocos/game/JackpotFloatOverlay','onHallProbe','(Z)V',!!h);}"
        + "catch(e){}})();";

    /**
     * Posts the script to the Cocos game thread and returns nothing, because the script reports
     * back through onHallProbe; nodes not active in the hierarchy are skipped, so a hall node
     * under an inactive parent counts as absent, and if the script throws, no callback fires and
     * inHall keeps its last value.
     */
    private void probeHallScene() {
        try {
            CocosHelper.runOnGameThread(
                () -> {
                    try {
                        CocosJavascriptJavaBridge.evalString(HALL_PROBE_JS);
                    } catch (Throwable ignored) {
                    }
                });
        } catch (Throwable ignored) {
        }
    }
}
