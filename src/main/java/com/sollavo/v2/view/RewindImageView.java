/*
 * An AppCompat image view that passes every touch event to an optional listener before the
 * standard touch handling runs.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RewindImageView extends AppCompatImageView {
    public RewindImageView(Context context) {
        super(context);
    }

    public RewindImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RewindImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface EventListenerHandler{
        void onGetEvent(View view, MotionEvent event);
    }

    EventListenerHandler listener;

    public void setOnEventListener(EventListenerHandler handler){
        listener = handler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener only observes: the return value still comes from the superclass, so it
        // cannot consume the event.
        if(listener != null)
            listener.onGetEvent(this, event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Only delegates, so clicks keep their default behaviour.
        return super.performClick();
    }


}
