package com.obvonor.spn.font;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view for the app's body text, in the system's Roboto.
 */
public class RobotoTextView extends AppCompatTextView {
    /**
     * Inflation from XML needs this (Context, AttributeSet) constructor.
     */
    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
