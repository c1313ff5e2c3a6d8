package com.mibevo.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * ChitVideo's jobs, through ChitProvider, the engine stand-in and its callbacks to the app's
 * Handler. Each message is recorded as "what/key_info/key_error_code".
 */
@RunWith(RobolectricTestRunner.class)
public class ChitVideoTest {
    private final List<String> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A missing error code reads as 0, the Bundle default. An empty info string shows as
            // nothing between the slashes.
            received.add(msg.what + "/" + msg.getData().getString(ChitVideo.KEY_INFO) + "/"
                    + msg.getData().getInt(ChitVideo.KEY_ERROR_CODE));
        }
    };
    private ChitVideo video;
    private Activity activity;
    /**
     * Counts runs of the start callback given to initialize.
     */
    private int starts;

    @Before
    public void setUp() {
        video = ChitVideo.getInstance();
        video.unInitialize();
        video.setHandler(handler);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(video.initialize("ca.pem", activity, () -> starts++));
        // Drops the startup message so each test sees only its own.
        messages();
    }

    /** The messages posted so far, once the main looper has delivered them. */
    private List<String> messages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>(received);
        received.clear();
        return messages;
    }

    private void join() {
        // Joins with an empty pin and all three flags false, then drains the join message.
        assertEquals(ChitVideo.CHITVIDEO_ERROR_OK, video.joinConference("https://portal", "room", "Ann", "", false, false, false));
        messages();
    }

    private int framesReceived() {
        // Counts log lines rather than messages, so frames sent from another thread are seen
        // without the looper.
        return (int) ShadowLog.getLogsForTag(ChitProvider.TAG).stream()
                .filter(log -> log.msg.startsWith("onVideoFrameReceived")).count();
    }

    @Test
    public void startsAndStops() {
        // After unInitialize the handler has to be set again before the next initialize posts
        // anything.
        video.unInitialize();
        starts = 0;
        assertFalse(video.isInitialized());
        video.setHandler(handler);
        assertTrue(video.initialize("ca.pem", activity, () -> starts++));
        // The callback runs once, and initialize posts a single message 200.
        assertEquals(1, starts);
        assertTrue(video.isInitialized());
        assertEquals(List.of("200//0"), messages());

        video.unInitialize();
        assertFalse(video.isInitialized());
        video.setHandler(handler);
        // A join after unInitialize returns NO_NETWORKING instead of joining.
        assertEquals(ChitVideo.CHITVIDEO_CALL_STATE_NO_NETWORKING,
                video.joinConference("https://portal", "room", "Ann", "", false, false, false));
    }

    @Test
    public void initializeRejectsInvalidInputAndRepeats() {
        video.unInitialize();
        starts = 0;
        video.setHandler(handler);
        // An empty certificate path or a null activity returns false without running the callback.
        assertFalse(video.initialize("", activity, () -> starts++));
        assertFalse(video.initialize("ca.pem", null, () -> starts++));
        assertTrue(video.initialize("ca.pem", activity, () -> starts++));
        messages();

        // A repeat while initialized returns true and posts 200 again, but starts stays 1, so the
        // callback does not rerun.
        assertTrue(video.initialize("ca.pem", activity, () -> starts++));
        assertEquals(1, starts);
        assertEquals(List.of("200//0"), messages());
    }

    @Test
    public void signsInAndOut() {
        video.login("https://portal", "ann", "secret");
        assertEquals(List.of("2303//0"), messages());
        video.loginOut();
        // Signing out posts 2304 with info 1. A second sign-out posts nothing.
        assertEquals(List.of("2304/1/0"), messages());
        video.loginOut();
        video.login("https://portal", "ann", "");
        // An empty password posts 100, with 1014 as both info and code.
        assertEquals(List.of("100/1014/1014"), messages());
    }

    @Test
    public void joinsAsGuestAndLeaves() {
        assertEquals(ChitVideo.CHITVIDEO_ERROR_OK, video.joinConference("https://portal", "room", "Ann", "1234", true, false, true));
        assertEquals(List.of("1200//0"), messages());
        assertEquals(ChitVideo.CHITVIDEO_CALL_STATE_IN_CONFERENCE, video.getCallState());
        // Camera 1, microphone 0 and speaker 1 match the three flags true, false, true passed to
        // joinConference.
        assertEquals(1, video.getCameraStatus());
        assertEquals(0, video.getMicrophoneStatus());
        assertEquals(1, video.getSpeakerStatus());

        video.leaveConference();
        assertEquals(List.of("1203//0"), messages());
        assertEquals(ChitVideo.CHITVIDEO_CALL_STATE_IDLE, video.getCallState());
    }

    @Test
    public void joinConferenceChecksItsInputAndTheCallState() {
        // Checks run in order: portal, room key, then display name, each with its own return
        // value. A null name counts as empty, and none of them posts a message.
        assertEquals(ChitVideo.CHITVIDEO_CALL_STATE_EMPTY_PORTAL, video.joinConference("", "room", "Ann", "", false, false, false));
        assertEquals(ChitVideo.CHITVIDEO_CALL_STATE_EMPTY_ROOMKEY, video.joinConference("https://portal", "", "Ann", "", false, false, false));
        assertEquals(ChitVideo.CHITVIDEO_CALL_STATE_EMPTY_DISPLAYNAME, video.joinConference("https://portal", "room", null, "", false, false, false));
        assertEquals(List.of(), messages());
        join();
        // Joining again while in a conference returns IN_CONFERENCE and posts nothing.
        assertEquals(ChitVideo.CHITVIDEO_CALL_STATE_IN_CONFERENCE, video.joinConference("https://portal", "room", "Ann", "", false, false, false));
        assertEquals(List.of(), messages());
    }

    @Test
    public void leaveConferenceFollowsTheCallState() {
        video.enableLogEvent(true);
        // With no conference, leaving goes to cancelConference.
        video.leaveConference();
        assertTrue(messages().contains("3100/cancelConference()/0"));
        join();
        video.leaveConference();
        List<String> messages = messages();
        // In a conference, leaving goes to LmiAndroidJniLeave and posts 1203 instead.
        assertTrue(messages.contains("3100/LmiAndroidJniLeave()/0"));
        assertFalse(messages.contains("3100/cancelConference()/0"));
        assertTrue(messages.contains("1203//0"));
    }

    @Test
    public void directCallFindsNobodyOnline() {
        video.directCall("bob");
        // An unknown user gives 100 with 1009, and an empty name gives 100 with 1014.
        assertEquals(List.of("100/1009/1009"), messages());
        video.directCall("");
        assertEquals(List.of("100/1014/1014"), messages());
    }

    @Test
    public void outEventsAreTranslated() {
        // A fresh provider still posts to the handler set on the singleton.
        ChitProvider provider = new ChitProvider();
        provider.OutEventCallBack(3000, 0, 1014);
        provider.OutEventCallBack(3000, 0, 1009);
        provider.OutEventCallBack(3000, 0, 1000);
        provider.OutEventCallBack(3000, 2, 1009);
        provider.OutEventCallBack(2304, 2, 0);
        // Event 3000 with codes 1014 or 1009 becomes 100 with the code as info, while code 1000
        // passes as 3000 with empty info. A non-zero second argument with 1009 gives info 1014,
        // and event 2304 carries its second argument as info.
        assertEquals(List.of("100/1014/1014", "100/1009/1009", "3000//1000", "100/1014/1009", "2304/2/0"), messages());
    }

    @Test
    public void mutesAndReportsStatus() {
        join();
        video.muteCamera(true);
        video.muteMicrophone(true);
        video.muteSpeaker(true);
        assertEquals(1, video.getCameraStatus());
        assertEquals(1, video.getMicrophoneStatus());
        assertEquals(1, video.getSpeakerStatus());
        video.muteMicrophone(false);
        assertEquals(0, video.getMicrophoneStatus());
    }

    @Test
    public void switchesCamera() {
        video.switchCamera(1);
        assertEquals(List.of("602/Camera 1/0"), messages());
    }

    /**
     * Repeated calls with the same value change nothing; toggleVideoDock then hides the visible
     * participant dock.
     */
    @Test
    public void docksToggleOnlyOnAChange() {
        video.showParticipantDock(true);
        video.showParticipantDock(true);
        assertTrue(video.isParticipantDockVisible());
        assertFalse(video.isApplicationDockVisible());
        video.showApplicationDock(true);
        video.showApplicationDock(false);
        video.showApplicationDock(false);
        assertFalse(video.isApplicationDockVisible());
        video.toggleVideoDock();
        assertFalse(video.isParticipantDockVisible());
    }

    @Test
    public void setsProxy() {
        video.enableLogEvent(true);
        // Drains the enable log so only the proxy calls remain.
        messages();
        video.enableProxy("proxy.local", "8080");
        video.enableProxy("", "8080");
        video.disableProxy();
        video.enableForceProxy(true);
        // The four calls give three setProxy lines. A given host and port are passed through with
        // a last argument of 1.
        assertEquals(List.of("3100/setProxy(2089, proxy.local, 8080, 1)/0", "3100/setProxy(30, , , 0)/0",
                "3100/setProxy(1, , , 1)/0"), messages());
    }

    @Test
    public void sharesAnImageUntilStopped() throws InterruptedException {
        join();
        video.startShareImage(null);
        // A null bitmap starts nothing.
        assertFalse(video.isShareImage());

        video.enableLogEvent(true);
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        int before = framesReceived();
        video.startShareImage(bitmap);
        assertTrue(video.isShareImage());
        // Waits up to 50 × 20 ms for two frames from the sender thread.
        for (int i = 0; i < 50 && framesReceived() < before + 2; i++) {
            Thread.sleep(20);
        }
        assertTrue(framesReceived() >= before + 2);
        // 8 bytes is 2 pixels × 4. The width 2 and height 1 follow the buffer length.
        assertTrue(messages().contains("3100/sendFrame([8 bytes], 8, 1111970369, 2, 1)/0"));

        video.leaveConference();
        assertFalse(video.isShareImage());
        // The first sleep lets any send already under way finish; the count must then stay still
        // over the second.
        Thread.sleep(400);
        int stopped = framesReceived();
        Thread.sleep(400);
        assertEquals(stopped, framesReceived());
    }

    @Test
    public void restartingAShareLeavesOneSender() throws InterruptedException {
        join();
        video.enableLogEvent(true);
        video.startShareImage(Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888));
        video.startShareImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        video.stopShareImage();
        video.startShareImage(Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888));
        // The first window may still hold frames of earlier bitmaps, so only the second is
        // checked.
        Thread.sleep(500);
        messages();
        Thread.sleep(500);
        List<String> sent = messages().stream().filter(m -> m.contains("sendFrame(")).toList();
        assertFalse(sent.isEmpty());
        // Every frame has 12 bytes, which is 3 pixels × 4, so the earlier senders stopped.
        assertTrue(sent.toString(), sent.stream().allMatch(m -> m.contains("[12 bytes]")));
        // Stops the thread so it does not keep sending into later tests.
        video.stopShareImage();
    }

    @Test
    public void convertsPixelsToARGB() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0x80112233);
        bitmap.setPixel(1, 0, 0xFF445566);
        assertArrayEquals(new byte[] {(byte) 0x80, 0x11, 0x22, 0x33, (byte) 0xFF, 0x44, 0x55, 0x66},
                com.mibevo.utils.BitmapUtils.convertPixelsARGB(bitmap));
    }

    @Test
    public void sendsGroupChatInAConference() {
        video.sendGroupChatMsg("lost");
        // Outside a conference the message is dropped.
        assertEquals(List.of(), messages());
        join();
        video.sendGroupChatMsg("hello");
        assertEquals(List.of("2600/hello/0"), messages());
    }

    @Test
    public void carriesAudioAndVideoFrames() {
        byte[] out = new byte[4];
        // Nothing is queued yet, so 0 bytes come back. After a send, the same 4 bytes come back.
        assertEquals(0, video.getAudioFrame(out, 2, 8000, 1, 16));
        video.sendAudioFrame(new byte[] {1, 2, 3, 4}, 2, 8000, 1, 16);
        assertEquals(4, video.getAudioFrame(out, 2, 8000, 1, 16));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, out);

        int before = framesReceived();
        video.sendVideoFrame(new byte[6], "NV21", 2, 2, 90, false);
        assertEquals(before + 1, framesReceived());
    }

    @Test
    public void listsAndRenamesParticipants() {
        assertEquals(0, video.getParticipants().length);
        join();
        ChitParticipant[] participants = video.getParticipants();
        assertEquals(1, participants.length);
        assertEquals("Ann", participants[0].displayName);
        // The participant's uri is the portal and room joined by a slash, and setDisplayName finds
        // the participant by that uri.
        assertEquals("https://portal/room", participants[0].uri);
        video.setDisplayName(participants[0].uri, "Bob");
        assertEquals("Bob", video.getParticipants()[0].displayName);
    }

    @Test
    public void reportsLogEventsWhileEnabled() {
        video.enableLogEvent(true);
        video.readFromAssets("conf.xml");
        // Enabling logs reports its own LmiAndroidJniSetLog(1) call.
        assertEquals(List.of("3100/LmiAndroidJniSetLog(1)/0", "3100/readFromAssets(conf.xml)/0"), messages());
        // An empty log line posts nothing: the final check finds no message from it.
        new ChitProvider().OnLogEventCallBack("");
        video.enableLogEvent(false);
        video.readFromAssets("conf.xml");
        assertEquals(List.of(), messages());
    }

    @Test
    public void callbacksWithoutHandlerStillRun() {
        // No handler is set after this, so every call below runs without posting. State still
        // changes as usual.
        video.unInitialize();
        starts = 0;
        assertTrue(video.initialize("ca.pem", activity, () -> starts++));
        assertEquals(1, starts);
        assertTrue(video.isInitialized());
        join();
        video.switchCamera(0);
        video.sendGroupChatMsg("hello");
        video.leaveConference();
        assertEquals(ChitVideo.CHITVIDEO_CALL_STATE_IDLE, video.getCallState());
        assertEquals(List.of(), messages());
    }
}
