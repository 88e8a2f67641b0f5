/*
 * Extends the library colour picker so that its listener also hears when a touch starts and when
 * it ends, not only colour changes. setOnColorChangedListener stores the listener cast to the app
 * interface, and onTouchEvent calls that interface's touch hooks before handing the event to the
 * picker. The listener must be set before the view gets any touch event.
 */
package uk.co.beldevex.corelightdesk.home.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jaredrummler.android.colorpicker.ColorPickerView;

public class AppColorPickerView extends ColorPickerView {
    public AppColorPickerView(Context context) {
        this(context, null);
    }

    public AppColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private AppOnColorChangedListener listener;

    @Override
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        super.setOnColorChangedListener(listener);
        // The cast means any listener passed here must implement AppOnColorChangedListener, or a
        // ClassCastException is thrown.
        this.listener = (AppOnColorChangedListener) listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                listener.onColorPickerTouchDown();
                break;
            }
            // A cancelled gesture ends the drag as a finger lift does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                listener.onColorPickerTouchUp();
                break;
            }
        }
        // The hook runs before the picker handles the event, and the event is always passed on so
        // the picker still tracks the drag and returns its own consumed result.
        return super.onTouchEvent(event);
    }

    public interface AppOnColorChangedListener extends OnColorChangedListener{
        void onColorPickerTouchDown();
        void onColorPickerTouchUp();
    }
}
