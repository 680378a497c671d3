// Stand-in for the Umeng push agent: no push service is reachable, so it never registers and only keeps the click handler.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

public class PushAgent {

    private static PushAgent instance;

    private final TagManager tagManager = new TagManager();
    private UmengNotificationClickHandler notificationClickHandler;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    /** Never answers: there is no push service to register with. */
    public void register(IUmengRegisterCallback callback) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    /** The handler set by the app; a test hands it a UMessage to act as a notification click. */
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void onAppStart() {
    }

    /** Empty: never registered. */
    public String getRegistrationId() {
        return "";
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    /**
     * Neither alias call ever invokes its callback, where Umeng answers each through
     * ICallBack.onMessage.
     */
    public void addExclusiveAlias(String alias, String aliasType, UTrack.ICallBack callBack) {
    }

    public void removeAlias(String alias, String aliasType, UTrack.ICallBack callBack) {
    }
}
