/*
 * Client-side wrapper for a bound plugin service. bindService starts the connection, and
 * onServiceConnected stores the remote interface and registers a callback stub under this helper's
 * session id. Messages from the service then reach the single registered PluginCallback. Most
 * methods pass straight through to the remote interface, and several go through exec with a
 * function code and a string argument. Any method that uses mPluginClient depends on the
 * connection having completed and not yet been torn down by unbindService.
 */
package com.brivanix.library.plugin.service.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.brivanix.kuaiya.game.common.DmLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DmPluginHelper {

    /**
     * 指定用户信息
     */
    public static final int GET_ZAPYA_INFO_BY_IMEI = 0x01;

    /**
     * 启动圈子
     */
    public static final int STARTUP_SNS_ACTIVITY = 0x02;

    /**
     * 传送文件
     */
    public static final int PUSH_FILE = 0x03;

    /**
     * 获取Zapya根目录
     */
    public static final int GET_ZAPYA_HOME_DIR = 0x04;

    /**
     * 启动邀请页面
     */
    public static final int STARTUP_INVITE_ACTIVITY = 0x05;

    /**
     * 获取远程头像
     */
    public static final int GET_REMOTE_AVATAR = 0x06;

    /**
     * 指定用户IP
     */
    public static final int GET_IP_BY_IMEI = 0x07;

    /**
     * 获取WIFI SSID
     */
    public static final int GET_SSID = 0x08;

    /**
     * 保存数据到Zapya数据库
     */
    public static final int SAVE_DATA_TO_ZAPYA_DB = 0x09;

    /**
     * 发送事件到Zapya服务端
     */
    public static final int SEND_EVENT_TO_SERVER = 0x0A;
    /**
     * 系统事件回调标志字段
     */
    public static final String SYSTEM_EVENT_FLAG_KEY = "SystemEventFlag";
    /**
     * 事件启动群聊被拒绝
     */
    public static final int SYSTEM_EVENT_START_GROUP_FAILED = 0x3EA;
    /**
     * 事件启动群聊被同意
     */
    public static final int SYSTEM_EVENT_START_GROUP_SUCCESS = 0x3E9;
    /**
     * 事件用户连接
     */
    public static final int SYSTEM_EVENT_USER_CONNECT = 0x03;
    /**
     * 事件用户删除
     */
    public static final int SYSTEM_EVENT_USER_REMOVE = 0x02;
    /**
     * 事件用户加入
     */
    public static final int SYSTEM_EVENT_USER_ADD = 0x01;
    /**
     * 系统事件回调事件字段
     */
    public static final String SYSTEM_EVENT_WHAT_KEY = "what";
    /**
     * 系统事件回调用户列表字段
     */
    public static final String SYSTEM_EVENT_WHO_KEY = "who";
    /**
     * 系统事件回调消息字段
     */
    public static final String SYSTEM_EVENT_MESSAGE_KEY = "message";

    private static final String TAG = "DmPluginHelper";
    /**
     * This is null until onServiceConnected runs and again after unbindService. Delegating calls
     * made at those times fail with NullPointerException.
     */
    private IDmPluginSdkClient mPluginClient;
    /**
     * There is only one listener, and registerCallback replaces any previous one. It may be null,
     * so every use checks it first.
     */
    private PluginCallback mCallback;
    /**
     * The constructor sets the session id. It is sent when the callback is added and removed and
     * with every sendMessage and sendMessageByIp call.
     */
    private int mSessionId = -1;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This only notifies the listener; mPluginClient keeps its reference.
            if (mCallback != null) {
                mCallback.onServiceDisconnected();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPluginClient = IDmPluginSdkClient.Stub.asInterface(service);
            try {
                // The callback stub is registered before the listener hears about the connection,
                // so messages can flow from then on. If registration throws, the listener is told
                // the service disconnected instead.
                mPluginClient.addCallback(mPluginClientCallback, mSessionId);
                if (null != mCallback) {
                    mCallback.onServiceConnected();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (null != mCallback) {
                    mCallback.onServiceDisconnected();
                }
            }
        }
    };

    private IDmPluginSdkClientCallback mPluginClientCallback = new IDmPluginSdkClientCallback.Stub() {

        @Override
        public void onMessaged(String message) throws RemoteException {
            DmLog.d(TAG, "onDmMessageReceived(" + "message=" + message);
            if (null != mCallback) {
                mCallback.onMessaged(message);
            }
        }

    };

    public DmPluginHelper(int sessionId) {
        this.mSessionId = sessionId;
    }

    public void bindService(Context ctx, String action) {
        // The boolean only says whether binding began. The connection itself arrives later through
        // mServiceConnection, and the service is matched by the action alone.
        boolean bound = ctx.bindService(new Intent(action), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.e(TAG, "can't bind DmPluginSdkService-- action :" + action);
        } else {
            Log.d(TAG, "bind DmPluginSdkService ok-- action :" + action);
        }
    }

    public void unbindService(Context ctx) {
        if (mServiceConnection != null) {
            try {
                // The remote callback is removed before unbinding so the service stops calling
                // into this helper. A RemoteException here is logged and unbinding still goes
                // ahead.
                if (mPluginClient != null) {
                    mPluginClient.removeCallback(mPluginClientCallback, mSessionId);
                    mPluginClient = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
            ctx.unbindService(mServiceConnection);
            // Clearing the connection makes any second unbindService call do nothing.
            mServiceConnection = null;
        }
    }

    public List<String> getRemoteUsers() throws RemoteException {
        return mPluginClient.getRemoteUsers();
    }

    public String getLocalUser() throws RemoteException {
        return mPluginClient.getLocalUser();
    }

    public String getLocalAvatar() throws RemoteException {
        return mPluginClient.getLocalAvatar();
    }

    public String getRemoteAvatar(String imei) throws RemoteException {
        return mPluginClient.exec(GET_REMOTE_AVATAR, imei);
    }

    /**
     * Decodes Base64 text with no line wraps into a Bitmap. It returns null for null input, for
     * invalid Base64 (the exception is caught and logged), or for bytes that BitmapFactory cannot
     * decode.
     */
    public static Bitmap b64ToBmp(String avatar) {
        Bitmap bm = null;
        if (avatar != null) {
            try {
                byte[] imgByte = Base64.decode(avatar, Base64.NO_WRAP);
                if (imgByte != null) {
                    bm = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return bm;
    }

    public void startupSnsActivity(String caller) throws RemoteException {
        mPluginClient.exec(STARTUP_SNS_ACTIVITY, caller);
    }

    public void startupInviteActivity() throws RemoteException {
        // The service receives the fixed argument "hi"; the caller supplies none.
        mPluginClient.exec(STARTUP_INVITE_ACTIVITY, "hi");
    }

    public int sendToSns(String msg) throws RemoteException {
        return mPluginClient.sendToSns(msg);
    }

    public void sendMessage(String msg, String toImei) throws RemoteException {
        mPluginClient.sendMessage(msg, toImei, mSessionId);
    }

    public void sendMessageByIp(String msg, String ip) throws RemoteException {
        mPluginClient.sendMessageByIp(msg, ip, mSessionId);
    }

    public String exec(int function, String args) throws RemoteException {
        return mPluginClient.exec(function, args);
    }

    public void registerCallback(PluginCallback callback) {
        this.mCallback = callback;
    }

    public String getNameByIp(String ip) throws RemoteException {
        return mPluginClient.getNameByIp(ip);
    }

    public String getNameByImei(String imei) throws RemoteException {
        return mPluginClient.getNameByImei(imei);
    }

    public String getImeiByIp(String ip) throws RemoteException {
        return mPluginClient.getImeiByIp(ip);
    }

    public String getIpByImei(String imei) throws RemoteException {
        return mPluginClient.exec(GET_IP_BY_IMEI, imei);
    }

    public String getZapyaHomePath() throws RemoteException {
        // Like getSsid, this sends the fixed argument string "args" with its function code.
        return mPluginClient.exec(GET_ZAPYA_HOME_DIR, "args");
    }

    public String getSsid() throws RemoteException {
        return mPluginClient.exec(GET_SSID, "args");
    }

    public String saveDataToZapyaDb(String jsonstr) throws RemoteException {
        return mPluginClient.exec(SAVE_DATA_TO_ZAPYA_DB, jsonstr);
    }

    /**
     * Packs the call as JSON, so sendEventToServer("m","a","b") sends
     * {"method":"m","arguments":["a","b"]}. With no args, the arguments key is left out entirely.
     * The service's reply string is returned unchanged.
     */
    public String sendEventToServer(String method, String... args) throws JSONException,
            RemoteException {
        JSONObject json = new JSONObject();
        json.put("method", method);
        if (null != args && args.length > 0) {
            JSONArray jsonArr = new JSONArray();
            for (String single : args) {
                jsonArr.put(single);
            }
            json.put("arguments", jsonArr);
        }
        return mPluginClient.exec(SEND_EVENT_TO_SERVER, json.toString());
    }

    /**
     * The listener supplied through registerCallback. The service connection calls it for connect
     * and disconnect, and the callback stub calls it for each incoming message.
     */
    public interface PluginCallback {
        public void onMessaged(String message);

        public void onServiceConnected();

        public void onServiceDisconnected();
    }

}
