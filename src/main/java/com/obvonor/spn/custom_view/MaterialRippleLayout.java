package com.obvonor.spn.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame that shows a ripple over its child when touched; the layout gives it the ripple
 * drawable as its foreground.
 */
public class MaterialRippleLayout extends FrameLayout {
    /**
     * Layout inflation calls this two-argument constructor; without it, inflating the XML fails.
     */
    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
