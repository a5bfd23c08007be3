/*
 * Makes a TextView report focus at all times, so behaviour that only runs while focused, such as
 * marquee text, keeps running without the view really holding focus.
 */
package com.solneria.paraninewsongs;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    /**
     * @see android.widget.TextView#TextView(Context)
     */
    public ScrollingTextView(Context context) {
        super(context);
    }

    /**
     * @see android.widget.TextView#TextView(Context, AttributeSet)
     */
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see android.widget.TextView#TextView(Context, AttributeSet, int)
     */
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see android.widget.TextView#isFocused()
     */
    @Override
    public boolean isFocused() {
        // Returned whatever the real focus state is, so TextView's own focus checks always pass.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; losses are dropped, so it never reacts as if focus had
        // gone.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same rule for window focus: losing it is not passed on, so focus-dependent behaviour
        // is not stopped.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

}
