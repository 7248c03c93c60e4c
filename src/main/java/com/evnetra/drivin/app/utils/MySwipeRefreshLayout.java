/*
 * Swipe-to-refresh container that decides whether a pull may start by asking a view chosen with
 * setScrollingView, not its direct child, whether it can still scroll up.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private View mScrollingView;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // With no view set this returns false, so a downward pull always starts a refresh. The -1
        // direction checks upward scrolling.
        return mScrollingView != null && ViewCompat.canScrollVertically(mScrollingView, -1);
    }

    public void setScrollingView(View mScrollingView) {
        this.mScrollingView = mScrollingView;
    }
}
