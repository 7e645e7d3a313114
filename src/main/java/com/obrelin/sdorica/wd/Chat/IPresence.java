/*
 * Holds one player's presence as a player id, an online flag and a raw app-info map, through plain
 * getters and setters with no checks.
 */
package com.obrelin.sdorica.wd.Chat;

import java.util.Map;

public class IPresence {
    String playerOid;
    boolean online;
    /**
     * Untyped map; the setter stores the caller's map reference as is.
     */
    Map appInfo;

    public String getPlayerOid() {
        return playerOid;
    }

    public void setPlayerOid(String playerOid) {
        this.playerOid = playerOid;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public Map getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(Map appInfo) {
        this.appInfo = appInfo;
    }
}
