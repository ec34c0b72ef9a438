package com.brivanix.library.plugin.service.client;

import com.brivanix.library.plugin.service.client.IDmPluginSdkClientCallback;

interface IDmPluginSdkClient {
    void addCallback(IDmPluginSdkClientCallback cb, int sessionId);
    void removeCallback(IDmPluginSdkClientCallback cb, int sessionId);
    List<String> getRemoteUsers();
    String getLocalUser();
    String getLocalAvatar();
    String exec(int function, String args);
    int sendToSns(String msg);
    void sendMessage(String msg, String imei, int sessionId);
    void sendMessageByIp(String msg, String ip, int sessionId);
    String getNameByIp(String ip);
    String getNameByImei(String imei);
    String getImeiByIp(String ip);
}
