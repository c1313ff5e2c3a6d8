/*
 * Connects a LmiDeviceManagerView to the ChitVideo client singleton. The view's callback forwards
 * render, resize, render-release and touch events to the client. Rendering happens only between
 * startDevices and stopDevices. A nested sensor listener turns accelerometer and magnetic readings
 * into one of four orientation codes, and onConfigurationChanged passes the latest code to the
 * client. initial(activity) must run before replaceWithConferenceView, getOrientation or
 * onConfigurationChanged. onDestroy unregisters the sensors and drops the view, so the next
 * createConferenceView builds a fresh one.
 */
package com.mibevo.business;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mibevo.LmiDeviceManager.LmiDeviceManagerView;
import com.mibevo.LmiDeviceManager.LmiVideoCapturer;
import com.mibevo.provider.ChitVideo;

/**
 * 会议辅助类
 */
public class ConferenceHelper {
    private ChitVideo mClientAPI; //会议的客户端接口对象

    /**
     * Read on every render callback, so frames asked for before startDevices or after stopDevices
     * are skipped.
     */
    private boolean mDoRender = false; //会议渲染标志

    /**
     * Last size passed to Resize. Both start at 0, so the first non-zero size the view reports is
     * always forwarded.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    private SensorHelper mSensorHelper; //传感器管理器
    private LmiDeviceManagerView mSurfaceView; //会议的SurfaceView

    /**
     * Single callback shared by the view for its whole life. Each hook forwards straight to
     * mClientAPI.
     */
    private LmiDeviceManagerView.Callback mSurfaceViewCallback = new LmiDeviceManagerView.Callback() {
        @Override
        public void LmiDeviceManagerViewRender() {
            if (mDoRender) {
                mClientAPI.Render();
            }
        }

        @Override
        public void LmiDeviceManagerViewResize(int width, int height) {
            // Resize is sent only on a real change. For example, two reports of 1080x1920 in a row
            // produce one Resize call.
            if ((mWidth != width) || (mHeight != height)) {
                mClientAPI.Resize(width, height);
                mWidth = width;
                mHeight = height ;
            }
        }

        @Override
        public void LmiDeviceManagerViewRenderRelease() {
            mClientAPI.RenderRelease();
        }

        @Override
        public void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y) {
            mClientAPI.TouchEvent(id, type, x, y);
        }
    };

    private Activity mActivity;

    public ConferenceHelper() {
        mClientAPI = ChitVideo.getInstance();
    }

    public void startDevices() {
        mDoRender = true;
    }

    public void stopDevices() {
        mDoRender = false;
    }

    /**
     * Lazily creates one view and returns that same instance on every later call until onDestroy
     * clears it. Adding it to a second parent would therefore reuse an already attached view.
     */
    public View createConferenceView(Context context) {
        if (mSurfaceView == null) {
            mSurfaceView = new LmiDeviceManagerView(context, mSurfaceViewCallback);
        }

        return mSurfaceView;
    }

    /**
     * The parent is cast to ViewGroup, so any other View type makes this throw ClassCastException.
     */
    public void addConferenceView(View parent) throws Exception {
        ((ViewGroup) parent).addView(createConferenceView(parent.getContext()));
    }

    /**
     * Swaps the view with the given id for the conference view at the same child index, so the
     * layout position is kept. It throws if initial has not run or if no view has that id.
     */
    public void replaceWithConferenceView(int parentId) throws Exception {
        if (mActivity == null) {
            throw new Exception("please call initial first");
        }

        View theOldView = mActivity.findViewById(parentId);

        if (theOldView == null) {
            throw new Exception("invalid view id");
        }

        ViewGroup parent = (ViewGroup)theOldView.getParent();
        int indexOfChild = parent.indexOfChild(theOldView);
        parent.removeView(theOldView);

        parent.addView(createConferenceView(mActivity), indexOfChild);
    }

    /**
     * Registers the sensor listeners right away. It also keeps the activity for later lookups by
     * view id.
     */
    public void initial(Activity context) {
        // Create the sensor helper
        mSensorHelper = new SensorHelper();
        mSensorHelper.initial(context);

        mActivity = context;
    }

    private class SensorHelper implements SensorEventListener {
        private SensorManager mSensorManager;
        private Context mContext;

        /**
         * Stays -1 until a reading falls inside one of the four pitch or roll ranges.
         */
        public int currentOrientation = -1;
        private final int ORIENTATION_UP = 0;
        private final int ORIENTATION_DOWN = 1;
        private final int ORIENTATION_LEFT = 2;
        private final int ORIENTATION_RIGHT = 3;

        private final float degreePerRadian = (float) (180 / Math.PI);
        private float[] mGData = new float[3]; //加速度传感器
        private float[] mMData = new float[3]; //磁场传感器
        /**
         * 16 floats hold the 4x4 matrix form that getRotationMatrix accepts.
         */
        private float[] mR = new float[16];
        private float[] mI = new float[16];
        private float[] mOrientation = new float[3];

        void initial(Context context) {
            this.mContext = context;

            this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void onSensorChanged(SensorEvent event) {
            // Starts from the current value, so a reading that matches no range below keeps the
            // previous orientation.
            int orientationTmp = currentOrientation;

            int sensorType = event.sensor.getType();
            float[] data;

            switch (sensorType) {
                case Sensor.TYPE_ACCELEROMETER:
                    data = mGData;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    data = mMData;
                    break;
                default: //我们这里只关注方向变化
                    return;
            }

            // Only the buffer for this event's sensor is refreshed; the other keeps its last
            // reading, so both always feed the matrix.
            System.arraycopy(event.values, 0, data, 0, 3);

            // When getRotationMatrix cannot build a matrix it returns false, and the orientation
            // stays unchanged.
            boolean ret = SensorManager.getRotationMatrix(mR, mI, mGData, mMData);

            if (!ret) {
                return;
            }

            SensorManager.getOrientation(mR, mOrientation);

            Configuration config = mContext.getResources().getConfiguration();
            // With a hardware keyboard exposed, each result below is mapped to a different code.
            boolean bHardKeyboardOrientFix = (Configuration.HARDKEYBOARDHIDDEN_NO == config.hardKeyboardHidden);

            // Angles are truncated to whole degrees. For example, pitch -0.9 rad gives -51, which
            // is below -45, so the result is UP, or LEFT with the keyboard out.
            int pitch = (int) (mOrientation[1] * degreePerRadian);
            int roll = (int) (mOrientation[2] * degreePerRadian);

            if (pitch < -45) {
                orientationTmp = bHardKeyboardOrientFix ? ORIENTATION_LEFT : ORIENTATION_UP;
            } else if (pitch > 45) {
                orientationTmp = bHardKeyboardOrientFix ? ORIENTATION_RIGHT : ORIENTATION_DOWN;
            } else if (roll < -45 && roll > -135) {
                orientationTmp = bHardKeyboardOrientFix ? ORIENTATION_UP : ORIENTATION_RIGHT;
            } else if (roll > 45 && roll < 135){
                orientationTmp = bHardKeyboardOrientFix ? ORIENTATION_DOWN : ORIENTATION_LEFT;
            }

            if (orientationTmp != currentOrientation) {
                currentOrientation = orientationTmp;
            }

        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        /**
         * Unregisters this listener from every sensor it was registered for.
         */
        void unregisterListener() {
            Log.e("SensorHelper", "SensorHelper->unregisterListener");
            mSensorManager.unregisterListener(this);
        }
    }

    public void onPause() {
        LmiVideoCapturer.onActivityPause();
        if(mSurfaceView != null){
            mSurfaceView.onPause();
        }
    }

    public void onResume() {
        LmiVideoCapturer.onActivityResume();
        if(mSurfaceView != null){
            mSurfaceView.onResume();
        }
    }

    /**
     * Call this before dropping the helper so the sensor registrations do not outlive the
     * activity.
     */
    public void onDestroy() {
        mSurfaceView = null;
        if (mSensorHelper != null) {
            mSensorHelper.unregisterListener();
            mSensorHelper = null;
        }
    }

    /**
     * Returns -1 before the first matched reading, otherwise 0 to 3 as set in SensorHelper. It
     * needs initial to have run and onDestroy not to have run yet.
     */
    public int getOrientation() {
        return mSensorHelper.currentOrientation;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // newConfig is not used; the value sent is whatever the sensors last produced.
        mClientAPI.setOrientation(mSensorHelper.currentOrientation);
    }
}
