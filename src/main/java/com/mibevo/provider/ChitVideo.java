/*
 * Keeps one process-wide ChitVideo that forwards app calls to a single ChitProvider, adding
 * argument checks, call-state gating and a background loop that shares a still image. Results come
 * back as Android Message objects on the Handler given to setHandler, whose what values and Bundle
 * keys are the constants below; getHandler exposes that Handler to the rest of the package.
 * setHandler is meant to come before initialize, which otherwise logs that callbacks will not be
 * received, and unInitialize drops both the Handler and the initialized flag. mIsSharing and
 * mShareThread are shared between caller threads and the share thread, so both are volatile.
 */
package com.mibevo.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.mibevo.utils.BitmapUtils;
import com.mibevo.utils.StorageUtils;

public class ChitVideo {
	private static final String TAG = "ChitVideo";
	public static String VERSION = "1.0.8";
	
	/**
	 * Message.what codes posted to the Handler; initialize itself posts CHITVIDEO_LOGIC_STARTED.
	 */
	public static final int CHITVIDEO_LOGIC_STARTED = 200;
	public static final int CHITVIDEO_LOGIC_START_FAILED = 201;
	public static final int CHITVIDEO_DEVICE_SELECTION_CHANGED = 602;
	public static final int CHITVIDEO_DIRECT_CALL_RESPONSE = 100;
	public static final int CHITVIDEO_USER_NO_ANSWER = 37;
	public static final int CHITVIDEO_USER_DECLINED = 47;
	public static final int CHITVIDEO_USER_HANGUP = 39;
	public static final int CHITVIDEO_USER_NOT_ONLINE = 1009;
	public static final int CHITVIDEO_USER_FAILED_DIRECT_CALL = 1014;
	public static final int CHITVIDEO_EVENT_JOINING = 900;
	public static final int CHITVIDEO_INCOMING_CALL = 1300;
	public static final int CHITVIDEO_SIGNED_IN = 2303;
	public static final int CHITVIDEO_SIGNED_OUT = 2304;
	/**
	 * These sign-in values reuse 0 to 2, which also appear among the call states and as
	 * CHITVIDEO_ERROR_OK, so compare them only within their own group.
	 */
	public static final int CHITVIDEO_USER_SIGNED_IN = 0; //signed in successfully
	public static final int CHITVIDEO_USER_SIGNED_OUT = 1;
	public static final int CHITVIDEO_SERVER_SIGNED_OUT = 2;
	
	
	public static final int CHITVIDEO_CONFERENCE_ACTIVE = 1200;
	public static final int CHITVIDEO_CONFERENCE_ENDED = 1201;
	public static final int CHITVIDEO_PARTICIPANTS_CHANGED = 1202;
	public static final int CHITVIDEO_RETRY_PROGRESS = 1001;
	public static final int CHITVIDEO_CONFERENCE_CLEARED = 1203;
	public static final int CHITVIDEO_LEAVE_CONFERENCE_FAILED = 1209;
	
	public static final int CHITVIDEO_MUTED_AUDIO_IN = 1500;
	public static final int CHITVIDEO_MUTED_VIDEO = 1502;
	public static final int CHITVIDEO_MUTED_AUDIO_OUT = 1501;
	
	public static final int CHITVIDEO_ADD_SHARE = 1600;
	public static final int CHITVIDEO_REMOVE_SHARE = 1601;
	
	public static final int CHITVIDEO_JOIN_FAILED = 2305;
	
	public static final int CHITVIDEO_CALL_STATE = 2500;
	
	public static final int CHITVIDEO_GROUP_CHAT = 2600;
	
	//lecture mode interface
	public static final int CHITVIDEO_LECTURE_MODE_STAGE = 2800;
	public static final int CHITVIDEO_LECTURE_MODE_PRESENTER_CHANGED = 2802;

	
	public static final int CHITVIDEO_LOG = 3100;
	
	/**
	 * Values 0 to 5 come from the provider's call state; joinConference also returns 6 to 9 for
	 * its own checks, and 0 doubles as CHITVIDEO_ERROR_OK.
	 */
	public static final int CHITVIDEO_CALL_STATE_IDLE = 0;
	public static final int CHITVIDEO_CALL_STATE_RINGING = 1;
	public static final int CHITVIDEO_CALL_STATE_CALLING = 2;
	public static final int CHITVIDEO_CALL_STATE_JOINING = 3;
	public static final int CHITVIDEO_CALL_STATE_IN_CONFERENCE = 4;
	public static final int CHITVIDEO_CALL_STATE_DISCONNECTING = 5;
	public static final int CHITVIDEO_CALL_STATE_EMPTY_PORTAL = 6;
	public static final int CHITVIDEO_CALL_STATE_EMPTY_ROOMKEY = 7;
	public static final int CHITVIDEO_CALL_STATE_EMPTY_DISPLAYNAME = 8;
	public static final int CHITVIDEO_CALL_STATE_NO_NETWORKING = 9;
	
	/**
	 * Keys into the Bundle attached to each posted Message.
	 */
	public static final String KEY_INFO = "key_info";
	public static final String KEY_ERROR_CODE = "key_error_code";
	
	public static final int CHITVIDEO_ERROR_OK = 0;
	
	private Handler mMessageHandler;
	private ChitProvider mProvider;
	private Context mContext;
	/**
	 * volatile so the double-checked read in getInstance never sees a partly built instance.
	 */
	private static volatile ChitVideo sInstance;
	/**
	 * Changed only through setInitialized and unInitialize; initialize reads it but does not set
	 * it.
	 */
	private boolean isInitialized = false;
	/**
	 * Read on every pass of the share thread's loop; clearing it ends that loop.
	 */
	private volatile boolean mIsSharing = false;
	/**
	 * The thread currently allowed to send frames; a newer assignment makes an older thread's loop
	 * exit.
	 */
	private volatile Thread mShareThread;
	
	
	/**
	 * Stored by the public initialize overload before any argument is checked.
	 */
	OnLibraryStartListener mLibraryStartListener;
	public interface OnLibraryStartListener {
		void onLibraryStarted();
	}

	
	Context getContext(){
		return mContext;
	}
	/**
	 * Get ChitVideo's instance.
	 * @return ChitVideo's instance
	 */
	public static ChitVideo getInstance(){
		// The unlocked check skips the lock once the instance exists; the second check inside the
		// lock stops two racing threads from each building one.
		if (null == sInstance){
			synchronized(ChitVideo.class){
				if (null == sInstance){
					sInstance = new ChitVideo();
				}
			}
		}
		
		return sInstance;
	}
	
	private ChitVideo(){
		// The provider is made once here and kept for the life of the process, so unInitialize
		// followed by initialize reuses it.
		mProvider = new ChitProvider();
	}
	
	public void setHandler(Handler handler){
		mMessageHandler = handler;
	}
	
	Handler getHandler(){
		return mMessageHandler;
	}
	
	public boolean initialize(String caFileName,  Activity activity, OnLibraryStartListener listener) {
		// Default log filter passed to the provider when the caller gives none.
		String logLevel = "FATAL ERROR WARNING INFO@App INFO@AppEvents";
		mLibraryStartListener = listener;
		return initialize(caFileName, logLevel, activity);
	}

	public boolean isInitialized(){
		return isInitialized;
	}
	
	public void setPixelDensity(double density){
		mProvider.setPixelDensity(density);
	}
	public void setDisplayName(String displayName, String unicodeDisplayName){
		mProvider.SetDisplayName(displayName, unicodeDisplayName);
	}
	public void setInitialized(boolean isInit){
		this.isInitialized = isInit;
	}
	
	private boolean initialize(String caFileName, String logLevel, Activity activity){
		// Already initialized with a Handler: re-posts CHITVIDEO_LOGIC_STARTED with empty info and
		// error code OK so a waiting caller still gets its start message, and returns true without
		// constructing again. With no Handler set, it falls through and constructs again.
		if (isInitialized && null!=mMessageHandler){
			Bundle b = new Bundle();
			b.putString(ChitVideo.KEY_INFO, "");
			b.putInt(ChitVideo.KEY_ERROR_CODE, ChitVideo.CHITVIDEO_ERROR_OK);
			Message msg = Message.obtain();
			msg.setData(b);
			msg.setTarget(mMessageHandler);
			msg.what = CHITVIDEO_LOGIC_STARTED;
			msg.sendToTarget();
			Log.e(TAG, "Already initial");
			return true;
		}
		
		// Any empty argument returns false before shared state changes, though the listener was
		// already stored by the public overload.
		if (TextUtils.isEmpty(caFileName) || TextUtils.isEmpty(logLevel) || null == activity) {
			Log.e(TAG, "Initial failed.");
			return false;
		}
		
		// Clearing the flag here makes a share thread from an earlier session stop on its next
		// check.
		mIsSharing = false;
		mContext = activity.getApplicationContext();
		String pathDir = StorageUtils.getSDCardMemDir();
		String logDir = StorageUtils.getSDCardMemDir();
		// The Android ID of the device is handed to the provider as its device id.
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.e(TAG, "deviceId is: " + deviceId);
		long result = mProvider.Construct(caFileName, logDir, pathDir, deviceId , logLevel, activity);
		if(mMessageHandler == null)
			Log.e(TAG,"Handler is not set, call back message will not be received.");
		
		// A nonzero construct result counts as success.
		return result != 0;
	}
	
	public void enableLogEvent(boolean enable){
		mProvider.LmiAndroidJniSetLog(enable);
	}
	
	public void enableMenuBar(boolean enable){
		mProvider.LmiAndroidJniEnableMenuBar(enable);
	}
	public void showParticipantName(boolean willShow){
		mProvider.LmiAndroidJniEnableShowConfParticipantName(willShow);
	}
	
	/**
	 * Returns 0 when the guest link was handed off, otherwise a call-state code saying why not.
	 */
	public int joinConference(String portalUri, String roomKey, String displayName, String roomPin, 
			 boolean muteCamera, boolean muteMicrophone, boolean muteSpeaker){
		
		// Checks run in order, so with both portal and room key empty the result is
		// CHITVIDEO_CALL_STATE_EMPTY_PORTAL, 6.
		if(TextUtils.isEmpty(portalUri)){
			Log.e(TAG, "empty portal uri, please check.");
			return CHITVIDEO_CALL_STATE_EMPTY_PORTAL;
		}
		
		if(TextUtils.isEmpty(roomKey)){
			Log.e(TAG, "empty roomKey, please check.");
			return CHITVIDEO_CALL_STATE_EMPTY_ROOMKEY;
		}
		
		if(TextUtils.isEmpty(displayName)){
			Log.e(TAG, "empty display name, please check.");
			return CHITVIDEO_CALL_STATE_EMPTY_DISPLAYNAME;
		}
		
		int callState = mProvider.getCallState();
		Log.e(TAG, "call state is " + callState);
		// Only an idle call may join; for example, while in a conference this returns 4, the
		// current state, and nothing is sent.
		if(callState != CHITVIDEO_CALL_STATE_IDLE){
			Log.e(TAG, "call state is not idle, can not start conference.");
			return callState;
		}
		
		boolean rt = mProvider.LmiAndroidJniHandleGuestLink(portalUri, roomKey, displayName, roomPin, muteCamera, muteMicrophone, muteSpeaker);
		if(rt){
			return CHITVIDEO_ERROR_OK;
		} else {
			return CHITVIDEO_CALL_STATE_NO_NETWORKING;
		}
	}
	
	public int getCallState(){
		return mProvider.getCallState();
	}
	
	public void startConferenceMedia(){
		mProvider.StartConferenceMedia();
	}
	
	public ChitParticipant[] getParticipants(){
		return (ChitParticipant[])mProvider.getParticipants();
	}
	
	public void setPreviewModeON(boolean pip){
		mProvider.SetPreviewModeON(pip);
	}
	
	public void enableProxy(String proxyAddress, String proxyPort){
		
		// Both values must be non-empty; otherwise the call only logs and the proxy setting is
		// left as it was.
		if (TextUtils.isEmpty(proxyAddress) || TextUtils.isEmpty(proxyPort)){
			Log.e(TAG, "proxyAddress or proxyPort is invalid.");
		}else {
			int settings = 0x829;
			mProvider.setProxy(settings, proxyAddress, proxyPort, 1/*PROXY*/);
		}
	}
	
	public void disableProxy(){
		int settings = 0x1E;
		mProvider.setProxy(settings, "", "", 0/*DIRECT*/);
	}
	
	public void enableForceProxy(boolean enable){
		if(enable){
			int settings = 1;
			mProvider.setProxy(settings, "", "", 1/*PROXY*/);
		} else {
			// Same settings and mode as disableProxy.
			int settings = 0x1E;
			mProvider.setProxy(settings, "", "", 0/*DIRECT*/);
		}
	}
	
	public boolean isApplicationDockVisible(){
		return mProvider.isApplicationDockVisible();
	}
	
	public boolean isParticipantDockVisible(){
		return mProvider.isParticipantDockVisible();
	}
	public void showParticipantDock(boolean willShow){
		// Toggles only when the current visibility differs from the wanted one, so
		// showParticipantDock(true) called twice toggles once.
		if (willShow && !mProvider.isParticipantDockVisible())
			mProvider.toggleVideoDock();
		else if (!willShow && mProvider.isParticipantDockVisible())
			mProvider.toggleVideoDock();
	}
	public void showApplicationDock(boolean willShow){
		// Same idempotent toggle as showParticipantDock, for the application dock.
		if (willShow && !mProvider.isApplicationDockVisible())
			mProvider.toggleApplicationDock();
		else if (!willShow && mProvider.isApplicationDockVisible())
			mProvider.toggleApplicationDock();
	}
	
	public void switchCamera(int usedCameraId){
		mProvider.SetCameraDevice(usedCameraId);
	}
	
	public void disableShareEvents(){
		mProvider.DisableShareEvents();
	}
	
	public void enableShareEvents(){
		mProvider.EnableShareEvents();
	}
	
	public void login( String portal, String user, String pass ) {
		mProvider.Login(portal, user, pass);
	}
	
	public void loginOut(){
		mProvider.LmiAndroidJniLogout();
	}
	
	public void directCall(String userName){
		mProvider.directCall(userName);
	}
	
	public void muteCamera(boolean willMute){
		mProvider.MuteCamera(willMute);
	}
	
	public void muteMicrophone(boolean willMute){
		mProvider.LmiAndroidJniMuteMicrophone(willMute);
	}
	
	public void muteSpeaker(boolean willMute){
		mProvider.LmiAndroidJniMuteSpeaker(willMute);
	}
	
	public void setSpeakerVolume(int currentValue){
		mProvider.SetSpeakerVolume(currentValue);
	}
	
	public void leaveConference(){
		int callState = getCallState();
		Log.e(TAG, "leaveConference, call state is " + callState);
		// In a conference it leaves and stops any image share; while disconnecting it does
		// nothing; in every other state, ringing, calling, joining or idle, it cancels instead.
		if(callState == CHITVIDEO_CALL_STATE_IN_CONFERENCE){
			mProvider.LmiAndroidJniLeave();
			stopShareImage();
		}else if(callState == CHITVIDEO_CALL_STATE_DISCONNECTING){
			// already disconnecting, nothing to do.
			Log.e(TAG, "leaveConference, STATE_DISCONNECTING.");
		}else {
			cancelConference();
		}
	}
	
	public boolean isShareImage(){
		return mIsSharing;
	}
	
	/**
	 * Stop share image.
	 */
	public void stopShareImage(){
		// Calls StopShare only when a share is running, so repeated calls are harmless; clearing
		// the flag also ends the share thread's loop.
		if(mIsSharing){
			mProvider.StopShare();
			mIsSharing = false;
		}
	}
	
	/**
	 * Start share image.
	 */
	private void startShare(){
		mProvider.StartShare();
		// The flag is set after StartShare returns, so the loop started by startShareImage sees it
		// true on its first check.
		mIsSharing = true;
	}

	public void startShareImage(final Bitmap bitmap){
		// A null bitmap returns before sharing starts, so no StartShare is sent.
		if(null == bitmap)
			return;
		startShare();
		
		// Pixels, width and height are copied out before recycle, since a recycled Bitmap can no
		// longer be read; the caller's bitmap is unusable after this call.
		final byte[] bitmapData = BitmapUtils.convertPixelsARGB(bitmap);
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		bitmap.recycle();
		// Keeps resending the same frame while sharing is active.
		mShareThread = new Thread(new Runnable(){

			@Override
			public void run() {
				Log.e(TAG, "Share image start.");
				// Resends the same frame every 200 ms, about 5 frames a second, until
				// stopShareImage, initialize or another writer clears mIsSharing, or a later
				// startShareImage starts another thread. An interrupt is only logged and the loop goes on.
				while(mIsSharing && Thread.currentThread() == mShareThread){							
					
					// 1111970369 is the pixel format fourcc expected by the provider.
					mProvider.sendFrame(bitmapData, bitmapData.length, 1111970369, width, height);
					
					try {
						// The 200 ms pause sets the resend rate and how long it takes the loop to
						// notice a cleared flag.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						Log.i(TAG, "share sleep 200");
					}
				}
				Log.e(TAG, "Share image end.");
				
			}
			
		});
		mShareThread.start();
	}
	
	public void cancelConference(){
		Log.e(TAG, "cancel Conference");
		// cancelCall sends this same provider call, so both have the same effect.
		mProvider.cancelConference();
	}
	
	public void answerCall(){
		Log.e(TAG, "answerCall");
		mProvider.AnswerCall();
	}
	
	public void cancelCall(){
		Log.e(TAG, "cancelCall");
		mProvider.cancelConference();
	}
	
	public void rejectCall(){
		Log.e(TAG, "rejectCall");
		mProvider.RejectCall();
	}
	
	public void sendGroupChatMsg(String message){
		mProvider.LmiAndroidJniSendGroupChatMsg(message);
	}
	
	public void Render(){
		mProvider.Render();
	}
	
	public void RenderRelease(){
		mProvider.RenderRelease();
	}
	
	public void TouchEvent(int id, int type, int x, int y){
		mProvider.TouchEvent(id, type, x, y);
	}
	
	public int sendVideoFrame(byte[] data, String format, int width, int height, int degrees, boolean mirrored) {
		// Returns the provider's status as is; the format string and rotation are passed through
		// unchecked.
		return mProvider.SendVideoFrame(data, format, width, height, degrees, mirrored);
	}
	
	public int sendAudioFrame(byte[] data, int numSamples, int sampleRate, int numChannels, int bitsPerSample) {
		return mProvider.SendAudioFrame(data, numSamples, sampleRate, numChannels, bitsPerSample);
	}
	
	public int getAudioFrame(byte[] data, int numSamples, int sampleRate, int numChannels, int bitsPerSample) {
		return mProvider.GetAudioFrame(data, numSamples, sampleRate, numChannels, bitsPerSample);
	}
	
	public void setOrientation(int newOrientation) {
		mProvider.SetOrientation(newOrientation);
	}
	
	public void Resize(int width, int height){
		mProvider.Resize(width, height);
	}
	
	public int getCameraStatus(){
		return mProvider.GetCameraStatus();
	}
	
	public int getSpeakerStatus(){
		return mProvider.GetMuteSpeaker();
	}
	
	public int getMicrophoneStatus(){
		return mProvider.GetMuteMicrophone();
	}
	
	public void toggleApplicationDock(){
		mProvider.toggleApplicationDock();
	}
	
	public void toggleVideoDock(){
		mProvider.toggleVideoDock();
	}
	
	public void readFromAssets(String fileName){
		mProvider.readFromAssets(fileName);
	}

	
	public void unInitialize(){
		Log.e(TAG, "unInitialize");
		// After this the next initialize takes the full construct path, and setHandler must be
		// called again because the Handler is cleared.
		mProvider.unInitialize();
		mMessageHandler = null;
		isInitialized = false;
		
	}
}
