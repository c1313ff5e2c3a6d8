package com.mibevo.provider;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

/**
 * JNI适配类 封装会议相关的适配接口即可
 */
public class ChitProvider {
    public static final String TAG = "ChitProvider";

    static {
        // Both libraries load once, in this order, when the class initializes. A load failure
        // throws UnsatisfiedLinkError and leaves every native method below unusable.
        System.loadLibrary("MibevoClientApp");
        System.loadLibrary("ndkNative");
    }

    public Context context;

    /**
     * 将Listener的对应消息加载到消息队列中
     *
     * @param event 消息类型
     * @param cause 消息对应的原因
     * @param err   消息对应的错误码
     */
    void OutEventCallBack(int event, int cause, int err) {
        // Every message carries key_info and key_error_code. By default what equals the event
        // code, and key_info is empty.
        Log.e(TAG, "OutEventCallBack called, event is: " + event);

        Bundle b = new Bundle();
        b.putString("key_info", "");
        b.putInt("key_error_code", err);
        Message msg = Message.obtain();
        msg.setData(b);
        msg.what = event;

        if (event == ChitVideo.CHITVIDEO_INCOMING_CALL) {
            Log.e(TAG, "CHITVIDEO_INCOMING_CALL received.");
            // 暂时不单独处理了
        } else if (event == ChitVideo.CHITVIDEO_SIGNED_OUT) {
            // For 2304, key_info holds the cause as text.
            b.putString("key_info", String.valueOf(cause));
        } else if (event == ChitVideo.CHITVIDEO_DIRECT_CALL_RESPONSE) {
            // For 100, key_info holds the error code as text.
            msg.what = ChitVideo.CHITVIDEO_DIRECT_CALL_RESPONSE;
            b.putString("key_info", String.valueOf(err));
        } else if (event == 3000) {
            // 登录失败统一转为100消息
            if (cause == 0 && err == ChitVideo.CHITVIDEO_USER_FAILED_DIRECT_CALL) {
                // With cause 0, errors 1014 and 1009 become message 100 carrying that same code.
                msg.what = ChitVideo.CHITVIDEO_DIRECT_CALL_RESPONSE;
                b.putString("key_info", String.valueOf(err));
            } else if(cause == 0 && err == ChitVideo.CHITVIDEO_USER_NOT_ONLINE){
                msg.what = ChitVideo.CHITVIDEO_DIRECT_CALL_RESPONSE;
                b.putString("key_info", String.valueOf(err));
            }
            else if(err != 1000) {
                // Any other error except 1000 becomes message 100 with key_info "1014". For
                // example, cause 2 with err 1009 yields "1014". Error 1000 passes through as 3000
                // with empty key_info.
                msg.what = ChitVideo.CHITVIDEO_DIRECT_CALL_RESPONSE;
                b.putString("key_info", String.valueOf(ChitVideo.CHITVIDEO_USER_FAILED_DIRECT_CALL));
            }
        }

        // The handler is fetched on each call, so events go to whichever handler is registered at
        // that moment.
        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        // With no handler registered, the event is dropped without notice.
        if (callBackHandler == null) {
            return;
        }
        msg.setTarget(callBackHandler);
        msg.sendToTarget();
    }

    /**
     * 仅输出日志
     */
    void ReadAssets() {
        Log.e(TAG, "ReadAssets");
    }

    /**
     * 卸载资源
     */
    void unInitialize() {
        // Frees native resources through Dispose.
        Dispose();
    }

    /**
     * Package-private, so only classes in this package can create a provider.
     */
    ChitProvider() {
    }

    /**
     * Camera切换，发送消息
     *
     * @param UserData 设备名
     */
    void cameraSwitchCallback(String UserData) {
        Log.i(TAG, "MIBEVO_CLIENT_OUT_EVENT_DEVICE_SELECTION_CHANGED received: " + UserData);

        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        if (callBackHandler == null) {
            Log.e(TAG, "callback handler is null, please check.");
            return;
        }
        Bundle b = new Bundle();
        b.putString("key_info", UserData);
        b.putInt("key_error_code", 0);
        Message msg = Message.obtain();
        msg.setData(b);
        msg.setTarget(callBackHandler);
        // 602 reports a device-selection change, with the device name in key_info.
        msg.what = ChitVideo.CHITVIDEO_DEVICE_SELECTION_CHANGED;
        msg.sendToTarget();
    }

    void GetRecordID() {
        Log.d(TAG, "GetRecordID Successful received!");
    }

    /**
     * 会议交谈结束 释放渲染资源
     */
    void callEndedCallback() {
        Log.d(TAG, "WEVIDEO_CONFERENCE_CLEARED received!");
        // Render resources are released before the handler check, so this happens even when no
        // handler is registered.
        RenderRelease();
        //发送消息
        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        if (callBackHandler == null) {
            Log.e(TAG, "callback handler is null, please check.");
            return;
        }
        Bundle b = new Bundle();
        b.putString("key_info", "");
        b.putInt("key_error_code", 0);
        Message msg = Message.obtain();
        msg.setData(b);
        msg.setTarget(callBackHandler);
        msg.what = ChitVideo.CHITVIDEO_CONFERENCE_CLEARED;
        msg.sendToTarget();
    }

    /**
     * 会议交谈开始 开启媒体流
     */
    void callStartedCallback() {
        Log.i(TAG, "WEVIDEO_CONFERENCE_ACTIVE received!");

        // Share events and conference media are started before 1200 is posted, and the pixel
        // density is always set to 2.5, even with no handler.
        EnableShareEvents();
        StartConferenceMedia();
        //set the pixel density
        setPixelDensity(2.5);

        //声明会议发送到Handler消息队列
        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        if (callBackHandler == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("key_info", "");
        b.putInt("key_error_code", 0);
        Message msg = Message.obtain();
        msg.setData(b);
        msg.setTarget(callBackHandler);
        msg.what = ChitVideo.CHITVIDEO_CONFERENCE_ACTIVE;
        msg.sendToTarget();
    }

    /**
     * 登录成功消息
     */
    void loginSuccessfulCallback() {
        Log.i(TAG, "WEVIDEO_SIGNED_IN received!");

        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        if (callBackHandler == null) {
            return;
        }

        Bundle b = new Bundle();
        b.putString("key_info", "");
        b.putInt("key_error_code", 0);
        Message msg = Message.obtain();
        msg.setData(b);
        msg.setTarget(callBackHandler);
        msg.what = ChitVideo.CHITVIDEO_SIGNED_IN;
        msg.sendToTarget();
    }

    /**
     * 会议库启动 停止自动登录
     */
    void libraryStartedCallback() {
        Log.d(TAG, "WEVIDEO_LOGIC_STARTED received!");
        // Auto login is disabled and the initialized flag set before the listener and message 200
        // fire, so both observe an initialized library.
        DisableAutoLogin(); //注销自动登录
        ChitVideo.getInstance().setInitialized(true);

        //notify the library init
        ChitVideo.OnLibraryStartListener libStartListener = ChitVideo.getInstance().mLibraryStartListener;
        // The start listener is notified even when no handler is registered.
        if (libStartListener != null) {
            libStartListener.onLibraryStarted();
        }

        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        if (callBackHandler == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("key_info", "");
        b.putInt("key_error_code", 0);
        Message msg = Message.obtain();
        msg.setData(b);
        msg.setTarget(callBackHandler);
        msg.what = ChitVideo.CHITVIDEO_LOGIC_STARTED;
        msg.sendToTarget();
    }

    /**
     * 登出成功消息
     *
     * @param loginErr 错误提示
     */
    void LoginOutSuccessful(String loginErr) {
        Log.e(TAG, "WEVIDEO_SIGNED_OUT received!" + loginErr);
        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        if (callBackHandler == null) {
            return;
        }

        Bundle b = new Bundle();
        // Unlike 2304 from OutEventCallBack, where key_info holds the cause, this 2304 carries the
        // logout error string.
        b.putString("key_info", loginErr);
        b.putInt("key_error_code", 0);
        Message m = Message.obtain();
        m.what = ChitVideo.CHITVIDEO_SIGNED_OUT;
        m.setData(b);
        m.setTarget(callBackHandler);
        m.sendToTarget();
    }

    /**
     * 接收到GroupMessage消息，传递给CallBack Handler
     *
     * @param uri     uri
     * @param name    名称
     * @param content 内容
     */
    void GroupMessageCallback(String uri, String name, String content) {
        Log.i(TAG, "WEVIDEO_GROUP_CHAT received");

        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        if (callBackHandler == null) {
            return;
        }
        Bundle b = new Bundle();
        // Only the content is forwarded; uri and name do not reach the handler.
        b.putString("key_info", content);
        b.putInt("key_error_code", 0);
        Message msg = Message.obtain();
        msg.setData(b);
        msg.setTarget(callBackHandler);
        msg.what = ChitVideo.CHITVIDEO_GROUP_CHAT;
        msg.sendToTarget();
    }

    /**
     * 共享变动的事件
     *
     * @param evt    事件类型
     * @param shareP 共享的Uri
     */
    void onShareChanged(int evt, String shareP) {
        // Only logs. 1600 means a share was added and 1601 that one was removed; other codes are
        // ignored.
        if (evt == ChitVideo.CHITVIDEO_ADD_SHARE) {
            Log.e(TAG, "event is: CHITVIDEO_ADD_SHARE, share Uri is: " + shareP);
        } else if (evt == ChitVideo.CHITVIDEO_REMOVE_SHARE) {
            Log.e(TAG, "event is: CHITVIDEO_REMOVE_SHARE, share Uri is: " + shareP);
        }
    }

    /**
     * 收到视频帧
     *
     * @param rawWidth  宽度
     * @param rawHeight 高度
     * @param data      帧数据
     */
    void onVideoFrameReceived(int rawWidth, int rawHeight, byte[] data) {
        // Only logs, once per frame. data must not be null because its length is read.
        Log.e(TAG, "onVideoFrameReceived, rawWidth is: " + rawWidth + ", rawHeight is + " + rawHeight + ", data length: " + data.length);
    }

    /**
     * 会议的日志事件
     * 添加到消息队列中
     *
     * @param content 数据
     */
    void OnLogEventCallBack(String content) {
        // Null or empty log content is dropped before logging or posting.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        Log.i(TAG, "WEVIDEO_LOG received: " + content);
        Handler callBackHandler = ChitVideo.getInstance().getHandler();
        if (callBackHandler == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("key_info", content);
        b.putInt("key_error_code", 0);
        Message msg = Message.obtain();
        msg.setTarget(callBackHandler);
        msg.setData(b);
        msg.what = ChitVideo.CHITVIDEO_LOG;
        msg.sendToTarget();
    }

    /**
     * 注册默认的应用Activity
     *
     * @param DeviceData 当前Activity
     */
    native void RegisterDefaultApp(Activity DeviceData);

    /**
     * 设置日志等级
     *
     * @param logLevel 日志等级
     * @return true -> 成功；false -> 失败
     */
    native boolean setLogLevel(String logLevel);

    /**
     * 开启或关闭JNI日志
     *
     * @param log true 开启；false 关闭
     */
    native void LmiAndroidJniSetLog(boolean log);

    /**
     * 创建一个Vidyo用户的会话
     *
     * @param caFileName  CA证书文件名
     * @param logDir      日志目录
     * @param pathDir     数据目录
     * @param deviceId    设备Id
     * @param logLevel    日志等级
     * @param activity    当前Activity
     * @return 创建结果
     */
    native long Construct(String caFileName, String logDir, String pathDir, String deviceId,
                          String logLevel, Activity activity);

    /**
     * 释放native资源
     */
    native void Dispose();

    /**
     * 关闭自动登录
     */
    native void DisableAutoLogin();

    /**
     * 设置是否自动打开扬声器
     *
     * @param autoStartSpeaker true 或者 false
     */
    native void AutoStartSpeaker(boolean autoStartSpeaker);

    native void AutoStartCamera(boolean autoStartCamera);

    native void AutoStartMicrophone(boolean autoStartMicrophone);

    /**
     * 开启会议媒体
     */
    native void StartConferenceMedia();

    /**
     * 获取麦克风的静音状态
     */
    native int GetMuteMicrophone();

    /**
     * 获取扬声器的静音状态
     */
    native int GetMuteSpeaker();

    /**
     * 获取摄像头的状态
     */
    native int GetCameraStatus();

    /**
     * 保持视频通话并静音
     *
     * @param isBytyee true or false
     * @return true or false
     */
    native boolean HoldVideoCallWithMute(boolean isBytyee);

    /**
     * 登陆
     *
     * @param portal      地址
     * @param userName    用户名
     * @param password    密码
     */
    native void Login(String portal, String userName, String password);

    /**
     * 登出
     *
     * @return true 或者 false
     */
    native boolean LmiAndroidJniLogout();

    /**
     * 获取通话状态
     */
    native int getCallState();

    /**
     * 直接呼叫
     *
     * @param portalName 呼叫对象
     */
    native void directCall(String portalName);

    /**
     * 以访客身份通过链接加入会议
     */
    native boolean LmiAndroidJniHandleGuestLink(String portal, String roomKey, String displayName, String pin,
                                                boolean muteCamera, boolean muteMicrophone, boolean muteSpeaker);

    /**
     * 取消会议
     */
    native void cancelConference();

    /**
     * 离开会议
     *
     * @return true 或者 false
     */
    native boolean LmiAndroidJniLeave();

    /**
     * 拒绝来电
     */
    native void RejectCall();

    /**
     * 接听来电
     */
    native void AnswerCall();

    /**
     * 渲染会议画面
     */
    native void Render();

    /**
     * 释放渲染资源
     */
    native void RenderRelease();

    /**
     * 重置会议界面的大小
     *
     * @param width  宽
     * @param height 高
     */
    native void Resize(int width, int height);

    /**
     * 会议触屏事件
     *
     * @param id   触点id
     * @param type 触屏类型
     * @param x    x方向
     * @param y    y方向
     */
    native void TouchEvent(int id, int type, int x, int y);

    /**
     * 设置参与者的视频模式
     *
     * @param participantId 参与者的Id
     * @param mode          视频模式
     */
    native void setParticipantVideoMode(String participantId, int mode);

    native void setStatsVisibility(boolean visible);

    /**
     * 设置显示名
     *
     * @param participantId
     * @param displayName
     */
    native void SetDisplayName(String participantId, String displayName);

    native int setVideoQulity(int videoQuality);

    /**
     * 设置预览模式
     */
    native void SetPreviewModeON(boolean isLimitView);

    /**
     * 在视频界面显示统计数据
     *
     * @param isShowStats true 显示统计性的数据；false 不显示
     */

    native void showStats(boolean isShowStats);

    /**
     * 隐藏或者显示在会议界面底部的控制条
     *
     * @param toolBar true 隐藏，false 显示
     */
    native void HideToolBar(boolean toolBar);

    /**
     * 切换应用程序的dock视图
     */
    native void toggleApplicationDock();

    /**
     * 应用程序的dock是否可见
     *
     * @return True 或者 false
     */
    native boolean isApplicationDockVisible();

    /**
     * 切换视频的dock视图
     */
    native void toggleVideoDock();

    native boolean isParticipantDockVisible();

    /**
     * 是否静音麦克风的开关
     *
     * @param mute true 静音；false 不静音
     * @return true 或者 false
     */
    native boolean LmiAndroidJniMuteMicrophone(boolean mute);

    /**
     * 是否静音扬声器
     *
     * @param mute true 静音；false 不静音
     * @return true 或者 false
     */
    native boolean LmiAndroidJniMuteSpeaker(boolean mute);

    /**
     * Camera隐藏
     *
     * @param mute
     */
    native void MuteCamera(boolean mute);

    /**
     * 发送音频数据
     */
    native int SendAudioFrame(byte[] buf, int frames, int sampleRate, int channels, int bitsPerSample);

    /**
     * 获取会议音频数据
     *
     * @param buf    音频数据Buff
     * @param frames Buff的长度
     */
    native int GetAudioFrame(byte[] buf, int frames, int sampleRate, int channels, int bitsPerSample);

    /**
     * 发送视频帧
     */
    native int SendVideoFrame(byte[] buf, String format, int width, int height, int orientation, boolean mirror);

    /**
     * 设置参与者上限
     *
     * @param limit 限制值
     */
    native void setParticipantsLimit(int limit);

    /**
     * 观看视频源
     *
     * @param vsId id
     */
    native void startWatchVideoSource(String vsId, int WatchWidth, int WatchHeight, int WatchFrameRate);

    native void stopWatchVideoSource(String vsId);

    /**
     * 发送VideoFrame资源到Lmi
     */
    native void sendFrame(byte[] buf, int length, int fourcc, int width, int height);

    /**
     * 向会议参与者发送组聊天消息
     *
     * @param message 消息内容
     * @return true 成功或者 false
     */
    native boolean LmiAndroidJniSendGroupChatMsg(String message);

    /**
     * 设置像素密度
     *
     * @param density 像素密度
     */
    native void setPixelDensity(double density);

    /**
     * 是否显示参与者的名字
     */
    native void LmiAndroidJniEnableShowConfParticipantName(boolean willShow);

    /**
     * 启用菜单栏
     */
    native void LmiAndroidJniEnableMenuBar(boolean enable);

    /*ipc share*///========
    native void StartShare();

    native void StopShare();

    native void SetWindowShare(String WindowsId);
    //========

    /**
     * share
     */
    native void EnableShareEvents();

    native void DisableShareEvents();

    /**
     * 切换摄像头
     *
     * @param Id 摄像头编号
     */
    native void SetCameraDevice(int Id);

    /**
     * 设置扬声器音量
     *
     * @param SpeakerVolume 音量
     */
    native void SetSpeakerVolume(int SpeakerVolume);

    native void SetOrientation(int orientation);

    native void SetEchoCancellation(boolean IsEchoCancel);

    /**
     * 关闭所有的视频流
     */
    native void DisableAllVideoStreams();

    /**
     * 打开所有的视频流
     */
    native void EnableAllVideoStreams();

    /**
     * 从assets读取文件
     *
     * @param filePath 文件路径
     */
    native void readFromAssets(String filePath);

    /**
     * 获取pid
     *
     * @return pid
     */
    native String getMyPid();

    /**
     * 获取参与者Id
     *
     * @param i index
     * @return Participant的ID
     */
    native String getParticipantId(int i);

    /**
     * 设置代理
     *
     * @param settings     代理设置
     * @param proxyAddress 代理地址
     * @param proxyPort    代理端口
     * @param proxyType    1 代理；0 直连
     */
    native void setProxy(int settings, String proxyAddress, String proxyPort, int proxyType);

    native int enableForceProxy(boolean istun);

    /**
     * 获取参与者列表
     *
     * @return 参与者数组
     */
    native Object[] getParticipants();

}
