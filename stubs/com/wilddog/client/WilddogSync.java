/*
 * Stand-in for the Wilddog sync service and its SDK, which no registry serves and which can't be
 * reached here. It keeps one in-memory tree for the whole process (see Repo); every client of the
 * process reads and writes that tree, and listeners are called on the writing thread.
 */
package com.wilddog.client;

public class WilddogSync {
    private static final WilddogSync instance = new WilddogSync();

    public static WilddogSync getInstance() {
        return instance;
    }

    public SyncReference getReference() {
        return new SyncReference("");
    }

    public SyncReference getReference(String path) {
        return new SyncReference(path);
    }

    /** .info/connected turns true. */
    public static void goOnline() {
        Repo.set(".info/connected", true);
    }
}
