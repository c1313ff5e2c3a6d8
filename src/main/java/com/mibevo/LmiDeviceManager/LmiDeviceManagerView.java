/*
 * Draws the conference through the engine on its own GL surface. The view registers itself as its
 * renderer, so size changes and every frame arrive on the GL thread and go straight to the
 * Callback. Surface destruction and touches arrive on the UI thread and go to the same Callback,
 * which is fixed at construction and is the view's only link to the engine.
 */
package com.mibevo.LmiDeviceManager;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The conference view: a GLSurfaceView that is its own renderer and hands its surface, frame and
 * touch events to a Callback.
 */
public class LmiDeviceManagerView extends GLSurfaceView implements GLSurfaceView.Renderer {
    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y);
    }

    private final Callback mCallback;

    public LmiDeviceManagerView(Context context, Callback callback) {
        super(context);
        mCallback = callback;
        // Called once, before the view is attached. No render mode is set, so frames are drawn
        // continuously and onDrawFrame keeps repeating.
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mCallback.LmiDeviceManagerViewResize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mCallback.LmiDeviceManagerViewRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCallback.LmiDeviceManagerViewRenderRelease();
        super.surfaceDestroyed(holder);
    }

    /**
     * A move concerns every pointer; any other action only the pointer it names.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // For a second finger down (ACTION_POINTER_DOWN at index 1), first and last are both 1,
        // giving one call. A move with two pointers gives 0 and 1, giving two calls. Each call
        // passes the masked action as its type.
        int first = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex();
        int last = action == MotionEvent.ACTION_MOVE ? event.getPointerCount() - 1 : first;
        for (int i = first; i <= last; i++) {
            mCallback.LmiDeviceManagerViewTouchEvent(event.getPointerId(i), action,
                    (int) event.getX(i), (int) event.getY(i));
        }
        return true;
    }
}
