/*
 * Runs ConferenceHelper under Robolectric against the real ChitVideo singleton. setUp resets the
 * singleton, installs a main-looper Handler that keeps only log messages, initializes the engine
 * with logging on and registers shadow accelerometer and magnetic sensors. Tests then drive the
 * helper or its view and read what reached the engine through engineCalls(), which must idle the
 * looper first. They cover view placement, the render gate between startDevices and stopDevices,
 * lifecycle hooks and the mapping of gravity to orientation.
 */
package com.mibevo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mibevo.LmiDeviceManager.LmiDeviceManagerView;
import com.mibevo.provider.ChitVideo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * ConferenceHelper's jobs, through its real view and the engine stand-in, whose log events (3100)
 * show what reached the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceHelperTest {
    /**
     * Given to the middle child in placesTheConferenceView. No other test adds a view with it, so
     * the lookup there fails.
     */
    private static final int OLD_VIEW_ID = 7;

    /**
     * Filled on the main looper by the Handler, so it only grows when the looper is idled.
     */
    private final List<String> engineCalls = new ArrayList<>();
    private Activity activity;
    private ConferenceHelper helper;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor magneticField;

    @Before
    public void setUp() {
        ChitVideo video = ChitVideo.getInstance();
        // ChitVideo is a singleton, so state from an earlier test would carry over without this
        // reset.
        video.unInitialize();
        // Set again after unInitialize, because ChitVideoTest shows a handler has to be re-set
        // after it before messages are posted.
        video.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ChitVideo.CHITVIDEO_LOG) {
                    engineCalls.add(msg.getData().getString(ChitVideo.KEY_INFO));
                }
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The start callback is null here; ChitVideoTest passes one and sees it run once.
        video.initialize("ca.pem", activity, null);
        video.enableLogEvent(true);

        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Sensors exist before any test calls initial, so the helper finds both when it registers
        // its listener.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magneticField);
        helper = new ConferenceHelper();
        // Drains the messages from initialize and enableLogEvent, so each test starts from an
        // empty list.
        engineCalls();
    }

    private List<String> engineCalls() {
        // Delivers every queued message, so the Handler has appended them before the copy.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>(engineCalls);
        engineCalls.clear();
        return calls;
    }

    private void sense(Sensor sensor, float x, float y, float z) {
        // Delivers one event to every listener registered on the shadow manager.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {x, y, z}).build());
    }

    /** Gravity along the given axis, with a magnetic field that is never parallel to it. */
    private int orientationFor(float x, float y, float z) {
        sense(accelerometer, x, y, z);
        sense(magneticField, 0, 20, -40);
        return helper.getOrientation();
    }

    @Test
    public void placesTheConferenceView() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        View oldView = new View(activity);
        oldView.setId(OLD_VIEW_ID);
        layout.addView(new View(activity));
        layout.addView(oldView);
        layout.addView(new View(activity));
        activity.setContentView(layout);
        // Without initial, replaceWithConferenceView throws, as the next test shows.
        helper.initial(activity);

        // Only records the slot. The view appears when createConferenceView runs, taking index 1
        // while the child count stays 3, so the old view was removed.
        helper.replaceWithConferenceView(OLD_VIEW_ID);
        View conferenceView = helper.createConferenceView(activity);
        assertTrue(conferenceView instanceof LmiDeviceManagerView);
        assertSame(conferenceView, layout.getChildAt(1));
        assertEquals(3, layout.getChildCount());
        // A second call returns the same instance rather than a new view.
        assertSame(conferenceView, helper.createConferenceView(activity));

        // onDestroy drops the view. addConferenceView then builds a new one, and later
        // createConferenceView calls return that one.
        helper.onDestroy();
        FrameLayout parent = new FrameLayout(activity);
        helper.addConferenceView(parent);
        assertNotSame(conferenceView, parent.getChildAt(0));
        assertSame(helper.createConferenceView(activity), parent.getChildAt(0));
    }

    @Test
    public void replaceWithConferenceViewNeedsInitialAndAKnownId() {
        try {
            // The initial check comes before the id lookup; this activity has no content with
            // OLD_VIEW_ID, so the second try fails on the id.
            helper.replaceWithConferenceView(OLD_VIEW_ID);
            fail();
        } catch (Exception e) {
            assertEquals("please call initial first", e.getMessage());
        }
        helper.initial(activity);
        try {
            helper.replaceWithConferenceView(OLD_VIEW_ID);
            fail();
        } catch (Exception e) {
            assertEquals("invalid view id", e.getMessage());
        }
    }

    @Test
    public void rendersOnlyBetweenStartAndStopDevices() {
        LmiDeviceManagerView view = (LmiDeviceManagerView) helper.createConferenceView(activity);
        view.onSurfaceChanged(null, 1080, 1920);
        // The same size twice reaches the engine once, and the frame drawn before startDevices
        // renders nothing.
        view.onSurfaceChanged(null, 1080, 1920);
        view.onDrawFrame(null);
        assertEquals(List.of("Resize(1080, 1920)"), engineCalls());

        helper.startDevices();
        // Only this frame renders, but RenderRelease still passes after stopDevices.
        view.onDrawFrame(null);
        helper.stopDevices();
        view.onDrawFrame(null);
        view.surfaceDestroyed(view.getHolder());
        assertEquals(List.of("Render()", "RenderRelease()"), engineCalls());

        // Touches reach the engine regardless of the render gate: ACTION_DOWN gives type 0,
        // pointer id 0 and coordinates 10, 20.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals(List.of("TouchEvent(0, 0, 10, 20)"), engineCalls());
    }

    @Test
    public void followsTheActivityLifecycle() {
        helper.initial(activity);
        View view = helper.createConferenceView(activity);
        helper.onPause();
        helper.onResume();
        // One stub log for the pause and one for the resume.
        assertEquals(2, ShadowLog.getLogsForTag("LmiVideoCapturer").size());
        // A single sensor listener is registered, even after a pause and resume.
        assertEquals(1, sensors.getListeners().size());

        helper.onDestroy();
        assertNotSame(view, helper.createConferenceView(activity));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void followsTheDeviceOrientation() {
        helper.initial(activity);
        sense(accelerometer, 0, 9.8f, 0);
        // With no magnetic reading yet, the helper reports -1.
        assertEquals(-1, helper.getOrientation());

        assertEquals(0, orientationFor(0, 9.8f, 0));
        assertEquals(1, orientationFor(0, -9.8f, 0));
        assertEquals(2, orientationFor(-9.8f, 0, 0));
        assertEquals(3, orientationFor(9.8f, 0, 0));
        // Gravity along z, lying flat, also gives 3 here.
        assertEquals(3, orientationFor(0, 0, 9.8f));

        // The configuration change passes the last orientation, 3, to the engine.
        helper.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(List.of("SetOrientation(3)"), engineCalls());
    }

    @Test
    public void aHardKeyboardRotatesTheOrientation() {
        // Set before initial. Each result below is shifted from the normal case: 0 becomes 2, 1
        // becomes 3, 3 becomes 0 and 2 becomes 1.
        activity.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        helper.initial(activity);
        assertEquals(2, orientationFor(0, 9.8f, 0));
        assertEquals(3, orientationFor(0, -9.8f, 0));
        assertEquals(0, orientationFor(9.8f, 0, 0));
        assertEquals(1, orientationFor(-9.8f, 0, 0));
    }
}
