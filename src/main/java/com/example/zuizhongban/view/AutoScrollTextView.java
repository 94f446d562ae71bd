/*
 * Draws its text as a single-line marquee by hand. A Runnable posted to the view adds scrollSpeed
 * pixels to offset every 50 ms and invalidates the view. onDraw then paints the text starting at
 * the right content edge minus offset, clipped to the padded area. Attaching to a window starts
 * the loop and detaching stops it. The loop runs even when the text is shorter than the view.
 */
package com.example.zuizhongban.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 单行横向自动滚动的文字
 * 文字从右侧进入、向左移出，每移出一遍暂停 scrollPause 毫秒后重新开始。
 */
public class AutoScrollTextView extends AppCompatTextView {
    private static final int FRAME_DELAY = 50; // 每帧间隔（毫秒）

    private int scrollSpeed = 2;      // 每帧移动的像素
    private int scrollPause = 0;      // 每遍之间的暂停（毫秒）
    private float offset;             // 已移动的距离
    private boolean running;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            offset += scrollSpeed;
            float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float textWidth = getPaint().measureText(getText().toString());
            // A pass ends once the text's right end has passed the left edge. With a 300 px
            // content area, 200 px text and speed 2, that takes 250 frames, about 12.5 s. Offset
            // then restarts at 0, with the text just beyond the right edge.
            if (offset >= contentWidth + textWidth) {
                offset = 0;
                invalidate();
                // The pause replaces one frame delay; with scrollPause 0 the next pass starts at
                // once.
                postDelayed(this, scrollPause);
                return;
            }
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public AutoScrollTextView(Context context) {
        this(context, null);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
    }

    /**
     * 设置滚动速度（每 50 毫秒移动的像素）
     */
    public void setScrollSpeed(int speed) {
        this.scrollSpeed = Math.max(1, speed);
    }

    /**
     * 设置每遍滚动之间的暂停时间（毫秒）
     */
    public void setScrollPause(int ms) {
        this.scrollPause = Math.max(0, ms);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        // Removing first keeps a single loop if the view is attached again before its old callback
        // ran.
        removeCallbacks(scrollRunnable);
        postDelayed(scrollRunnable, FRAME_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing running also stops a callback already in flight from posting itself again.
        running = false;
        removeCallbacks(scrollRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int contentHeight = getHeight() - top - getPaddingBottom();
        // Places the midpoint between ascent and descent at the centre of the content height;
        // ascent is negative, so subtracting it moves the baseline down.
        float baseline = top + (contentHeight - paint.descent() - paint.ascent()) / 2f;

        canvas.save();
        canvas.clipRect(left, top, right, top + contentHeight);
        // TextView's gravity and ellipsizing are ignored here; the text always starts at x = right
        // - offset.
        canvas.drawText(getText().toString(), right - offset, baseline, paint);
        canvas.restore();
    }
}
