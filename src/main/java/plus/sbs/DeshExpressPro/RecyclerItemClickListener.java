/*
 * Turns single taps on RecyclerView rows into item-click callbacks carrying the tapped child view
 * and its adapter position. Each intercepted event goes to a GestureDetector whose listener
 * returns true only on single tap-up, so scrolls and long presses fire nothing.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener listener;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener =  listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    GestureDetector gestureDetector;

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {

        View childView = view.findChildViewUnder(e.getX(),e.getY());
        if (childView!=null) {
            // With a null listener, short-circuiting means the detector never sees events.
            if (listener!=null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, view.getChildAdapterPosition((childView)));
            }
        }

        // Returning false never claims the gesture, so scrolling and child clicks keep working.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }
}
