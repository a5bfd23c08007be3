/*
 * Paints a scrim drawable over the window inset bands around a FrameLayout's children.
 * fitSystemWindows records the insets the system passes in and turns drawing on only when a scrim
 * was read from the layout attributes; draw then lays the same drawable over the top, bottom, left
 * and right bands after the children are drawn. Attaching and detaching the view hooks and unhooks
 * the drawable's callback.
 */
package com.solneria.paraninewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link android.widget.FrameLayout} that draws the window-provided inset areas
 * (status bar or navigation bar areas) with a scrim.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Copy of the last insets from fitSystemWindows; null until the first call, which keeps draw
     * from painting any band.
     */
    private Rect insets;

    private OnInsetsCallback insetsCallback;
    private Drawable scrim;
    /**
     * Reused for every band's bounds so draw allocates nothing per frame.
     */
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 is the first attribute of the styleable, read as the scrim; it is null when the
        // layout sets none, and drawing then stays off.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        // Set the default scrim
        scrim = a.getDrawable(0);

        a.recycle();

        // Drawing stays off until fitSystemWindows has insets and finds a scrim.
        setWillNotDraw(true);
    }

    public interface OnInsetsCallback {
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not alter the stored insets; returning
        // true marks the insets as consumed by this view.
        this.insets = new Rect(insets);

        setWillNotDraw(scrim == null);
        // Schedules a redraw on the next animation frame so the new bands appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim ends up on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int restoreCount = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // The left band set just above runs only from insets.top to height minus
            // insets.bottom, so corners are not painted twice; with height 1920, top 63 and bottom
            // 126 it covers y 63 to 1794.
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Removes the translation so later drawing on this canvas is not shifted.
            canvas.restoreToCount(restoreCount);
        }
    }

    /**
     * Stores the callback for inset changes.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // As the drawable's callback, this view is invalidated when the scrim changes; the
            // callback is cleared on detach so the drawable stops referring to a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }
}
