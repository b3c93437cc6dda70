/*
 * Relative layout that paints one drawable over the system window insets it is given, using the
 * styleable attributes defined for the frame layout variant. The view's own drawing is off until
 * fitSystemWindows stores the insets, turns drawing on when a drawable exists, and posts a redraw.
 * draw then covers each edge with a strip after the children.
 */
package com.mivorio.dev137436.app234805;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Custom RelativeLayout that draws a system scrim over decorations such as the status and nav bar.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    // Drawable for covering system bars.
    private Drawable scrim;

    // Last system window insets.
    private Rect insets;

    // Temporary variable used to hold scrim bounds.
    private Rect scrimBounds = new Rect();

    // Callback that can be registered for inset changes.
    public interface OnInsetsCallback {
    }

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(
            Context context,
            AttributeSet attrs) {

        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(
            Context context,
            AttributeSet attrs,
            int defStyle) {

        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(
            Context context,
            AttributeSet attrs,
            int defStyle) {

        final TypedArray array = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle,
                0);

        // Without an attribute array, scrim remains null, so draw paints nothing over the insets.
        if( array == null ) return;

        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // Drawing is suppressed until insets are known.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        // Draw the scrim matching indicated insets, if necessary.
        final int width = getWidth();
        final int height = getHeight();

        if( insets != null && scrim != null ) {

            final int sc = canvas.save();
            // The scroll offset is applied so the strips stay on the visible edges; restoreToCount
            // removes it afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            // For a 1920-pixel-high view with bottom inset 126, this strip covers rows 1794 to
            // 1920 across the full width.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right strips span only between the top and bottom strips, so the
            // corners are covered once.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // The insets are copied, so later changes to the argument do not alter the stored rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if( scrim != null ) {
            // The drawable needs this view as its callback to request redraws; detaching removes
            // it.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if( scrim != null ) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
