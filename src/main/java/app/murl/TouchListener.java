/*
 * Converts touch events on the view into native touch down, up, move and cancel calls, with
 * positions scaled to the view size.
 */
package app.murl;

import android.view.MotionEvent;
import android.view.View;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;

public class TouchListener implements View.OnTouchListener {
    public final MurlGLView glView;

    public TouchListener(MurlGLView glView) {
        this.glView = glView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the view is not running, events are left unconsumed.
        if(!glView.isRunning()) {
            return false;
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // The index of the pointer that went down or up is packed into the action's upper bits and
        // then mapped to its stable id.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);

        // Coordinates are normalized to [-1, 1], with y pointing up
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // E.g. x 270 on a 1080-wide view gives -0.5, and y 0 gives 1, the top edge.
                float x = event.getX(pointerIndex) / glView.getWidth() * 2f - 1f;
                float y = -(event.getY(pointerIndex) / glView.getHeight() * 2f - 1f);
                MurlJniBridge.TouchDown(glView.nativeHandle, pointerId, x, y);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                float x = event.getX(pointerIndex) / glView.getWidth() * 2f - 1f;
                float y = -(event.getY(pointerIndex) / glView.getHeight() * 2f - 1f);
                MurlJniBridge.TouchUp(glView.nativeHandle, pointerId, x, y);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancel ends every pointer still in the event.
                for(int i = 0; i < event.getPointerCount(); i++) {
                    pointerId = event.getPointerId(i);
                    MurlJniBridge.TouchCancel(glView.nativeHandle, pointerId);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Move events carry all current pointers, so each one's position is sent.
                for(int i = 0; i < event.getPointerCount(); i++) {
                    pointerId = event.getPointerId(i);
                    float x = event.getX(i) / glView.getWidth() * 2f - 1f;
                    float y = -(event.getY(i) / glView.getHeight() * 2f - 1f);
                    MurlJniBridge.TouchMove(glView.nativeHandle, pointerId, x, y);
                }
                break;
            }
            // Other actions are neither handled nor consumed.
            default: {
                return false;
            }
        }
        return true;
    }
}
