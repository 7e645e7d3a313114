/* Stand-in for the Wilddog SDK's reference (see WilddogSync): a path in the in-memory tree. */
package com.wilddog.client;

public class SyncReference extends Query {

    public interface CompletionListener {
        void onComplete(SyncError error, SyncReference ref);
    }

    SyncReference(String path) {
        super(path, null, false, null, 0);
    }

    public SyncReference child(String pathString) {
        return new SyncReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** A new child whose key is unique and sorts after every key pushed before it. */
    public SyncReference push() {
        return child(Repo.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public SyncReference getParent() {
        return path.isEmpty() ? null : new SyncReference(path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }

    /** A null value, or a map with nothing in it, removes the node. */
    public void setValue(Object value) {
        Repo.set(path, value);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        listener.onComplete(null, this);
    }

    public void removeValue() {
        setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    /** The connection drops: the removals armed with onDisconnect are carried out. */
    public static void goOffline() {
        Repo.disconnect();
    }
}
