/*
 * Pairs an in-game id with an online flag, set either through the two-argument constructor or
 * through the setters, with no validation.
 */
package com.obrelin.sdorica.wd.Group;

public class InGamePresence {
    String inGameId;
    boolean online;

    public String getInGameId() {
        return inGameId;
    }

    public void setInGameId(String inGameId) {
        this.inGameId = inGameId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public InGamePresence() {
    }

    public InGamePresence(String inGameId, boolean online) {
        this.inGameId = inGameId;
        this.online = online;
    }
}
