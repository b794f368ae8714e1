package com.obvonor.spn.font;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view used as an icon control, such as the send button of the chat screens.
 */
public class MaterialDesignIconsTextView extends AppCompatTextView {
    /**
     * Layout inflation calls this two-argument constructor; without it, the layout cannot inflate.
     */
    public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
