/*
 * A VideoView that ignores the parent's measure specs and always sizes itself to the default
 * display's full width and height.
 */
package com.daldavel.birdiecrush.normal.freefull.google.global.android.common;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // super.onMeasure is never called, so VideoView's own aspect-ratio sizing is skipped.
        setMeasuredDimension(width, height);
    }
}
