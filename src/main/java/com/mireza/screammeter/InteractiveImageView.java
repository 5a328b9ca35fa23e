package com.mireza.screammeter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView for layouts that dims while it is pressed.
 */
public class InteractiveImageView extends ImageView {

    public InteractiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every drawable state change, so full alpha 255 comes back once the press ends.
        setImageAlpha(isPressed() ? 128 : 255);
    }
}
