/*
 * Renders a Pong table from a snapshot of normalized game values: paddle and ball positions stored
 * as fractions of the view size, along with scores and status texts. Callers push a RenderState
 * through updateRenderState, which copies it into the view's own instance and schedules a redraw.
 * onDraw then lays everything out in proportion to the current width and height, so the same state
 * scales to any view size. No game logic runs here; the view only draws the values it was last
 * given.
 */
package org.misavex.islandpong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public final class PongView extends View {
    /**
     * homeY and guestY are paddle centres as a share of height, while ballX and ballY give the
     * ball centre as shares of width and height. The defaults put everything at the middle.
     */
    static final class RenderState {
        float homeY = 0.5f;
        float guestY = 0.5f;
        float ballX = 0.5f;
        float ballY = 0.5f;
        int homeScore = 0;
        int guestScore = 0;
        /**
         * Null or empty center and footer texts are skipped when drawing.
         */
        String centerText = "";
        String footerText = "";
        String roomText = "ISLAND PONG";
        String roleText = "NONE";
        boolean live = false;
    }

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arenaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paddlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint topLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint roomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF paddleRect = new RectF();
    private final RectF arenaRect = new RectF();

    /**
     * Owned by the view; the caller's object is copied field by field and never stored.
     */
    private final RenderState renderState = new RenderState();

    public PongView(Context context) {
        super(context);
        init();
    }

    public PongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PongView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundPaint.setColor(Color.parseColor("#08131d"));

        arenaPaint.setColor(Color.parseColor("#0d1b28"));

        linePaint.setColor(Color.parseColor("#35526f"));
        linePaint.setStrokeWidth(5f);

        paddlePaint.setColor(Color.parseColor("#d8f0ff"));

        ballPaint.setColor(Color.parseColor("#ffd166"));

        scorePaint.setColor(Color.parseColor("#f4fbff"));
        scorePaint.setTextAlign(Paint.Align.CENTER);
        scorePaint.setTextSize(82f);

        topLabelPaint.setColor(Color.parseColor("#7aa7cf"));
        topLabelPaint.setTextAlign(Paint.Align.CENTER);
        topLabelPaint.setTextSize(26f);

        centerPaint.setColor(Color.parseColor("#f6fbff"));
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(96f);

        footerPaint.setColor(Color.parseColor("#8eb5d8"));
        footerPaint.setTextAlign(Paint.Align.CENTER);
        footerPaint.setTextSize(30f);

        roomPaint.setColor(Color.parseColor("#bfd7eb"));
        roomPaint.setTextAlign(Paint.Align.CENTER);
        roomPaint.setTextSize(32f);
    }

    /**
     * Strings are copied by reference, which is enough because they are immutable. This must run
     * on the UI thread, since it calls invalidate().
     */
    void updateRenderState(RenderState nextState) {
        renderState.homeY = nextState.homeY;
        renderState.guestY = nextState.guestY;
        renderState.ballX = nextState.ballX;
        renderState.ballY = nextState.ballY;
        renderState.homeScore = nextState.homeScore;
        renderState.guestScore = nextState.guestScore;
        renderState.centerText = nextState.centerText;
        renderState.footerText = nextState.footerText;
        renderState.roomText = nextState.roomText;
        renderState.roleText = nextState.roleText;
        renderState.live = nextState.live;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient spans the full height, so it is recreated on each size change.
        backgroundPaint.setShader(new LinearGradient(
                0f,
                0f,
                0f,
                h,
                new int[]{Color.parseColor("#09131d"), Color.parseColor("#0f2233")},
                new float[]{0f, 1f},
                Shader.TileMode.CLAMP
        ));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        // Skips drawing until layout has given the view a size.
        if (width <= 0 || height <= 0) {
            return;
        }

        canvas.drawRect(0, 0, width, height, backgroundPaint);

        // The arena inset leaves a 2% margin at the sides and 4% at the top and bottom.
        arenaRect.set(width * 0.02f, height * 0.04f, width * 0.98f, height * 0.96f);
        canvas.drawRoundRect(arenaRect, 24f, 24f, arenaPaint);

        drawCenterLine(canvas, width, height);
        drawTopHud(canvas, width, height);

        float paddleWidth = width * 0.03f;
        float paddleHeight = height * 0.22f;
        // Example: on a 1000x500 view, paddles are 30x110 px and the ball radius is 12.5 px.
        float ballSize = Math.min(width, height) * 0.025f;

        // Paddles sit at 5% and 95% of the width; only their vertical centre comes from the state.
        drawPaddle(canvas, width * 0.05f, renderState.homeY, paddleWidth, paddleHeight);
        drawPaddle(canvas, width * 0.95f, renderState.guestY, paddleWidth, paddleHeight);
        canvas.drawCircle(width * renderState.ballX, height * renderState.ballY, ballSize, ballPaint);

        canvas.drawText(String.valueOf(renderState.homeScore), width * 0.25f, height * 0.14f, scorePaint);
        canvas.drawText(String.valueOf(renderState.guestScore), width * 0.75f, height * 0.14f, scorePaint);

        if (renderState.centerText != null && !renderState.centerText.isEmpty()) {
            // The size is chosen on every draw: texts of at most two characters get 116 and longer
            // ones 64, replacing the size set in init().
            centerPaint.setTextSize(renderState.centerText.length() <= 2 ? 116f : 64f);
            canvas.drawText(renderState.centerText, width * 0.5f, height * 0.53f, centerPaint);
        }

        if (renderState.footerText != null && !renderState.footerText.isEmpty()) {
            canvas.drawText(renderState.footerText, width * 0.5f, height * 0.92f, footerPaint);
        }
    }

    private void drawCenterLine(Canvas canvas, float width, float height) {
        float centerX = width * 0.5f;
        float segment = height * 0.04f;
        float gap = segment * 0.6f;
        // Dashes run from 19% to 83% of the height, each 4% of the height long, with a gap of 60%
        // of that length. Example: at height 1000, segment 40 and gap 24 start dashes at 190, 254,
        // ... 766, ten in all.
        for (float y = height * 0.19f; y < height * 0.83f; y += segment + gap) {
            canvas.drawLine(centerX, y, centerX, y + segment, linePaint);
        }
    }

    private void drawTopHud(Canvas canvas, float width, float height) {
        canvas.drawText("HOME", width * 0.15f, height * 0.08f, topLabelPaint);
        canvas.drawText(renderState.roomText, width * 0.5f, height * 0.08f, roomPaint);
        canvas.drawText("GUEST", width * 0.85f, height * 0.08f, topLabelPaint);
        // roleText sits under the room text and shares the side labels' paint.
        canvas.drawText(renderState.roleText, width * 0.5f, height * 0.13f, topLabelPaint);
    }

    private void drawPaddle(Canvas canvas, float x, float y, float paddleWidth, float paddleHeight) {
        float height = getHeight();
        // y is a fraction of the view height, so the rectangle is centred on height * y; a corner
        // radius of half the width rounds the ends fully.
        float centerY = height * y;
        paddleRect.set(
                x - paddleWidth * 0.5f,
                centerY - paddleHeight * 0.5f,
                x + paddleWidth * 0.5f,
                centerY + paddleHeight * 0.5f
        );
        canvas.drawRoundRect(paddleRect, paddleWidth * 0.5f, paddleWidth * 0.5f, paddlePaint);
    }
}
