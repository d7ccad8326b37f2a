// Stand-in for RangeBar (com.bikcrum), which no reachable registry serves: a bar of android:max + 1
// ticks with two pins; a drag moves the nearer pin and reports both pin indexes to the listener.
package com.bikcrum.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bikcrum.widget.interfaces.OnRangeChangeListener;

/**
 * Maps tick indexes to x positions inset by half the view's height: with width 220, height 20 and
 * max 100, a touch at x 110 is index 50. A press equally far from both pins moves the right one,
 * except on the tick both pins share below max, where the left one moves.
 */
public class RangeBar extends View {

    private final int max;
    private int left;
    private int right;
    private boolean draggingLeft;
    private OnRangeChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = Math.max(1, attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100));
        right = max;
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return getHeight() / 2f;
    }

    private float xOf(int index) {
        return radius() + (getWidth() - 2 * radius()) * index / max;
    }

    private int indexAt(float x) {
        float span = Math.max(1f, getWidth() - 2 * radius());
        return Math.max(0, Math.min(max, Math.round((x - radius()) / span * max)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(radius(), y - 2, getWidth() - radius(), y + 2, paint);
        paint.setColor(Color.rgb(98, 0, 238));
        canvas.drawRect(xOf(left), y - 3, xOf(right), y + 3, paint);
        canvas.drawCircle(xOf(left), y, radius() * 0.8f, paint);
        canvas.drawCircle(xOf(right), y, radius() * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(index - left) < Math.abs(index - right)
                        || (index == left && index == right && index < max);
                if (listener != null) listener.onStartTrackingTouch(this, left, right);
                // falls through: the pressed place moves the pin too
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft) left = Math.min(index, right);
                else right = Math.max(index, left);
                invalidate();
                if (listener != null) listener.onRangeChanged(this, left, right, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this, left, right);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
