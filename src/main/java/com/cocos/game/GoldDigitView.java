/*
 * Draws one character of a gold counter: a centred bold glyph with an outline stroke and a
 * vertical gradient fill. setDigit either swaps the character at once or, when both the old and
 * new characters are digits, runs a 380 ms animation. The animation slides the old glyph up and
 * out while the new one rises from below. Fields current, outgoing and scroll carry the animation
 * state between setDigit, the animator callbacks and onDraw. The gradient is cached and rebuilt
 * lazily after any size or text-size change.
 */
package com.cocos.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Renders one display character for the gold counter: bold thick numerals, top-to-bottom gold
 * gradient, dark outline, and a vertical slide when {@link #setDigit} animates between two digits.
 */
public final class GoldDigitView extends View {

    /**
     * These three colours are the gradient stops at positions 0, 0.45 and 1, spread from 12% to
     * 92% of the view height.
     */
    private static final int FILL_TOP = 0xFFFFF2A8;
    private static final int FILL_MID = 0xFFFFD23A;
    private static final int FILL_BOT = 0xFFFF9A18;
    private static final int STROKE = 0xFF4A1058;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private char current = ' ';
    private char outgoing = ' ';
    private float scroll;
    private ValueAnimator animator;
    private LinearGradient gradient;
    private float textSizePx = 24f;

    public GoldDigitView(Context context) {
        super(context);
        init();
    }

    public GoldDigitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        fillPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        fillPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setTypeface(fillPaint.getTypeface());
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeMiter(2f);
    }

    /**
     * Clamps the size to at least 8 px. Stroke width is 11% of the size, with a floor of 1.5 px,
     * so 40 px gives 4.4 and 10 px gives 1.5. Clearing the gradient makes the next draw rebuild
     * it.
     */
    public void setTextSizePx(float px) {
        textSizePx = Math.max(8f, px);
        fillPaint.setTextSize(textSizePx);
        strokePaint.setTextSize(textSizePx);
        strokePaint.setStrokeWidth(Math.max(1.5f, textSizePx * 0.11f));
        gradient = null;
        invalidate();
    }

    /** Current digit. */
    public char getDigit() {
        return current;
    }

    public void setDigit(char digit, boolean animate) {
        // Skips the call only when nothing is animating. A repeat of the current digit during a
        // slide falls through and snaps to a settled glyph.
        if (digit == current && (animator == null || !animator.isRunning())) {
            return;
        }
        if (animate && current != ' ' && digit != ' ' && Character.isDigit(current) && Character.isDigit(digit)) {
            // Cancelling first fires the old animator's end listener while current still holds the
            // previous digit. The assignments below then overwrite whatever that listener set.
            cancelAnim();
            outgoing = current;
            current = digit;
            scroll = 0f;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(380L);
            animator.setInterpolator(new DecelerateInterpolator(1.4f));
            animator.addUpdateListener(a -> {
                scroll = (Float) a.getAnimatedValue();
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    // Setting outgoing to current makes onDraw take the settled branch and draw a
                    // single glyph.
                    scroll = 0f;
                    outgoing = current;
                    invalidate();
                }
            });
            animator.start();
        } else {
            cancelAnim();
            current = digit;
            outgoing = digit;
            scroll = 0f;
            invalidate();
        }
    }

    private void cancelAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        scroll = 0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gradient = null;
    }

    /**
     * The gradient depends only on the view height, and a height under 1 px is treated as 1.
     */
    private void ensureGradient() {
        if (gradient != null) {
            return;
        }
        float h = Math.max(1f, getHeight());
        gradient = new LinearGradient(
                0,
                h * 0.12f,
                0,
                h * 0.92f,
                new int[] {FILL_TOP, FILL_MID, FILL_BOT},
                new float[] {0f, 0.45f, 1f},
                Shader.TileMode.CLAMP);
        fillPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        ensureGradient();
        canvas.save();
        // Clipping hides the parts of the sliding glyphs that move past the top or bottom edge.
        canvas.clipRect(0, 0, getWidth(), getHeight());
        float cx = getWidth() * 0.5f;
        Paint.FontMetrics fm = fillPaint.getFontMetrics();
        // ascent is negative, so this centres the glyph vertically. With height 100, ascent -30
        // and descent 8, the baseline is 50 + 11 = 61.
        float baseline = getHeight() * 0.5f - (fm.ascent + fm.descent) * 0.5f;
        float h = getHeight();

        if (scroll <= 0.001f || outgoing == current) {
            // settled: draw current once
            drawGlyph(canvas, current, cx, baseline);
        } else {
            // At scroll 0.5 and height 100, the old glyph sits 50 px above its rest position and
            // the new one 50 px below. By scroll 1 the new glyph is at rest.
            float out = -scroll * h;
            float in = (1f - scroll) * h;
            drawGlyph(canvas, outgoing, cx, baseline + out);
            drawGlyph(canvas, current, cx, baseline + in);
        }
        canvas.restore();
    }

    private void drawGlyph(Canvas canvas, char c, float cx, float baseline) {
        // Spaces and NUL draw nothing, which leaves the slot blank.
        if (c == ' ' || c == 0) {
            return;
        }
        String s = String.valueOf(c);
        // The stroke is drawn first so the fill covers its inner half, leaving only an outline
        // outside the glyph.
        canvas.drawText(s, cx, baseline, strokePaint);
        canvas.drawText(s, cx, baseline, fillPaint);
    }
}
