/*
 * Draws a circular thumbstick and turns touches into a clamped two-axis value for a Listener.
 * onSizeChanged fixes the geometry, and onTouchEvent feeds updateAxis or resetAxis. Both of those
 * store the axis, notify the listener synchronously and request a redraw, and onDraw places the
 * knob from that stored axis.
 */
package org.misavex.islandpong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class JoystickView extends View {
    interface Listener {
        /**
         * x and y each lie in -1..1 with a combined length of at most 1, and y grows downward like
         * screen coordinates. active is false only on release, cancel or while disabled, and then
         * both axes are 0.
         */
        void onAxisChanged(float x, float y, boolean active);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Listener listener;
    private float centerX;
    private float centerY;
    private float outerRadius;
    private float knobRadius;

    private float axisX;
    private float axisY;
    private boolean active;

    public JoystickView(Context context) {
        super(context);
        init();
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.FILL);

        corePaint.setStyle(Paint.Style.FILL);

        guidePaint.setColor(Color.parseColor("#31506d"));
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(4f);

        labelPaint.setColor(Color.parseColor("#dce9f8"));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(34f);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w * 0.5f;
        // The centre sits slightly below the middle, leaving room for the label drawn near the
        // bottom edge.
        centerY = h * 0.54f;
        // Example: a 500x400 view gives outerRadius 136, knobRadius about 46 and a knob travel
        // limit of about 95.
        outerRadius = Math.min(w, h) * 0.34f;
        knobRadius = outerRadius * 0.34f;
        // The gradient is tied to the centre and radius, so it must be rebuilt whenever they
        // change.
        ringPaint.setShader(new RadialGradient(
                centerX,
                centerY,
                outerRadius,
                new int[]{Color.parseColor("#17304a"), Color.parseColor("#0b1623")},
                new float[]{0.25f, 1f},
                Shader.TileMode.CLAMP
        ));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(centerX, centerY, outerRadius, ringPaint);
        canvas.drawCircle(centerX, centerY, outerRadius * 0.72f, guidePaint);
        canvas.drawLine(centerX - outerRadius, centerY, centerX + outerRadius, centerY, guidePaint);
        canvas.drawLine(centerX, centerY - outerRadius, centerX, centerY + outerRadius, guidePaint);

        // Uses the same 0.7 travel factor as updateAxis, so the knob lands under the clamped
        // finger position.
        float knobX = centerX + axisX * outerRadius * 0.7f;
        float knobY = centerY + axisY * outerRadius * 0.7f;
        corePaint.setColor(Color.parseColor(active ? "#8ee3ff" : "#61a4d8"));
        canvas.drawCircle(knobX, knobY, knobRadius, corePaint);

        canvas.drawText("PADDLE DRIVE", centerX, getHeight() - 18f, labelPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view zeroes the axis and notifies the listener, then returns false so the
        // gesture is not consumed.
        if (!isEnabled()) {
            resetAxis();
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                updateAxis(event.getX(), event.getY(), true);
                // Returning true on ACTION_DOWN is what lets the view receive the later MOVE and
                // UP events of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetAxis();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateAxis(float touchX, float touchY, boolean nextActive) {
        float dx = touchX - centerX;
        float dy = touchY - centerY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float limit = outerRadius * 0.7f;
        // Clamp the touch offset to the knob's travel radius.
        if (distance > limit && distance > 0f) {
            float scale = limit / distance;
            dx *= scale;
            dy *= scale;
        }

        // Example: with limit 95, a touch 190 px right of centre is scaled back to 95 and gives
        // axisX 1, while a touch 47.5 px right gives 0.5.
        axisX = dx / limit;
        axisY = dy / limit;
        active = nextActive;
        // Called on every move event, including ones that leave the axis unchanged.
        notifyListener();
        invalidate();
    }

    private void resetAxis() {
        axisX = 0f;
        axisY = 0f;
        active = false;
        notifyListener();
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onAxisChanged(axisX, axisY, active);
        }
    }
}
