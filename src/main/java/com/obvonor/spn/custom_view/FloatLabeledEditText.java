package com.obvonor.spn.custom_view;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.util.AttributeSet;

/**
 * Input field whose hint floats above the text once it is typed. It wraps the EditText that the
 * layout places inside it.
 */
public class FloatLabeledEditText extends TextInputLayout {
    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * getEditText() is null until an EditText child has been added, so calling this earlier throws
     * NullPointerException.
     */
    public Editable getText() {
        return getEditText().getText();
    }
}
