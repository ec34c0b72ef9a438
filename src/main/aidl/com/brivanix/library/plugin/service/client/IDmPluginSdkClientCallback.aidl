package com.brivanix.library.plugin.service.client;

interface IDmPluginSdkClientCallback {
    void onMessaged(String message);
}
