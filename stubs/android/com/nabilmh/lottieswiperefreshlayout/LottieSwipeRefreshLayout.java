// Stand-in for LottieSwipeRefreshLayout (com.nabilmh), which no reachable registry serves: a plain
// SwipeRefreshLayout, without the Lottie animation.
package com.nabilmh.lottieswiperefreshlayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class LottieSwipeRefreshLayout extends SwipeRefreshLayout {

    public LottieSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
