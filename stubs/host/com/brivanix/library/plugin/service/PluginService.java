/*
 * Stand-in for the host app's plugin service on one phone. It is not the host app: it knows its
 * phone (address, display name, IMEI, avatar) and the other phones of the match, keeps the
 * callbacks that the game adds per session, relays messages to the game on the addressed phone,
 * answers look-ups from its phones and records what exec and sendToSns were asked.
 */
package com.brivanix.library.plugin.service;

import com.brivanix.library.plugin.service.client.DmPluginHelper;
import com.brivanix.library.plugin.service.client.IDmPluginSdkClient;
import com.brivanix.library.plugin.service.client.IDmPluginSdkClientCallback;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginService extends IDmPluginSdkClient.Stub {

    public final String ip;
    public final String name;
    public final String imei;
    public final String avatar;
    public String home;
    public String ssid;
    /** Every message this phone's service relayed, as "from -> to: message". */
    public final List<String> relayed = new ArrayList<String>();
    /** Every exec call, as "function:args". */
    public final List<String> execs = new ArrayList<String>();
    public final List<String> snsMessages = new ArrayList<String>();
    public final List<String> savedData = new ArrayList<String>();
    private final List<PluginService> match;
    private final Map<Integer, List<IDmPluginSdkClientCallback>> callbacks =
            new HashMap<Integer, List<IDmPluginSdkClientCallback>>();

    /** Joins the phone to the match: the list that every phone of the match shares. */
    public PluginService(String ip, String name, String imei, String avatar,
            List<PluginService> match) {
        this.ip = ip;
        this.name = name;
        this.imei = imei;
        this.avatar = avatar;
        this.match = match;
        match.add(this);
    }

    private PluginService phoneBy(String ip, String imei) {
        for (PluginService phone : match) {
            if (phone.ip.equals(ip) || phone.imei.equals(imei)) {
                return phone;
            }
        }
        return null;
    }

    private void deliver(String message, int sessionId) throws RemoteException {
        List<IDmPluginSdkClientCallback> targets;
        synchronized (callbacks) {
            List<IDmPluginSdkClientCallback> list = callbacks.get(sessionId);
            targets = list == null ? new ArrayList<IDmPluginSdkClientCallback>()
                    : new ArrayList<IDmPluginSdkClientCallback>(list);
        }
        for (IDmPluginSdkClientCallback cb : targets) {
            cb.onMessaged(message);
        }
    }

    private void relay(String message, PluginService to, int sessionId) throws RemoteException {
        if (to != null) {
            synchronized (relayed) {
                relayed.add(ip + " -> " + to.ip + ": " + message);
            }
            to.deliver(message, sessionId);
        }
    }

    /**
     * The phone leaves the match: every other phone's game hears of it as the host does tell it,
     * a system event "what" 2 about the phone that left, in every session.
     */
    public void leave() throws RemoteException, JSONException {
        match.remove(this);
        JSONObject notice = new JSONObject();
        notice.put(DmPluginHelper.SYSTEM_EVENT_FLAG_KEY, 1);
        notice.put(DmPluginHelper.SYSTEM_EVENT_WHAT_KEY, DmPluginHelper.SYSTEM_EVENT_USER_REMOVE);
        notice.put(DmPluginHelper.SYSTEM_EVENT_WHO_KEY, ip);
        for (PluginService phone : new ArrayList<PluginService>(match)) {
            for (Integer sessionId : new ArrayList<Integer>(phone.callbacks.keySet())) {
                phone.deliver(notice.toString(), sessionId);
            }
        }
    }

    @Override
    public void addCallback(IDmPluginSdkClientCallback cb, int sessionId) {
        synchronized (callbacks) {
            if (!callbacks.containsKey(sessionId)) {
                callbacks.put(sessionId, new ArrayList<IDmPluginSdkClientCallback>());
            }
            callbacks.get(sessionId).add(cb);
        }
    }

    @Override
    public void removeCallback(IDmPluginSdkClientCallback cb, int sessionId) {
        synchronized (callbacks) {
            if (callbacks.containsKey(sessionId)) {
                callbacks.get(sessionId).remove(cb);
            }
        }
    }

    @Override
    public List<String> getRemoteUsers() {
        List<String> users = new ArrayList<String>();
        for (PluginService phone : match) {
            if (phone != this) {
                users.add(phone.imei);
            }
        }
        return users;
    }

    @Override
    public String getLocalUser() {
        return imei;
    }

    @Override
    public String getLocalAvatar() {
        return avatar;
    }

    @Override
    public String exec(int function, String args) {
        execs.add(function + ":" + args);
        PluginService phone = phoneBy(null, args);
        switch (function) {
        case DmPluginHelper.GET_ZAPYA_HOME_DIR:
            return home;
        case DmPluginHelper.GET_REMOTE_AVATAR:
            return phone == null ? null : phone.avatar;
        case DmPluginHelper.GET_IP_BY_IMEI:
            return phone == null ? null : phone.ip;
        case DmPluginHelper.GET_SSID:
            return ssid;
        case DmPluginHelper.SAVE_DATA_TO_ZAPYA_DB:
            savedData.add(args);
            return String.valueOf(savedData.size());
        default:
            // Other functions are asked of the host app itself; the answer is the request's number.
            return String.valueOf(execs.size());
        }
    }

    @Override
    public int sendToSns(String msg) {
        snsMessages.add(msg);
        return snsMessages.size();
    }

    @Override
    public void sendMessage(String msg, String imei, int sessionId) throws RemoteException {
        relay(msg, phoneBy(null, imei), sessionId);
    }

    @Override
    public void sendMessageByIp(String msg, String ip, int sessionId) throws RemoteException {
        relay(msg, phoneBy(ip, null), sessionId);
    }

    @Override
    public String getNameByIp(String ip) {
        PluginService phone = phoneBy(ip, null);
        return phone == null ? null : phone.name;
    }

    @Override
    public String getNameByImei(String imei) {
        PluginService phone = phoneBy(null, imei);
        return phone == null ? null : phone.name;
    }

    @Override
    public String getImeiByIp(String ip) {
        PluginService phone = phoneBy(ip, null);
        return phone == null ? null : phone.imei;
    }
}
