package com.garveria.zueiras.ext;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh layout, used in layouts by this name.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
