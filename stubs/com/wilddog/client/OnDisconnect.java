/* Stand-in for the Wilddog SDK's OnDisconnect (see WilddogSync): arms a removal for goOffline. */
package com.wilddog.client;

public class OnDisconnect {
    private final SyncReference ref;

    OnDisconnect(SyncReference ref) {
        this.ref = ref;
    }

    public void removeValue() {
        Repo.armRemoval(ref.path);
    }

    public void removeValue(SyncReference.CompletionListener listener) {
        removeValue();
        listener.onComplete(null, ref);
    }
}
