/* Stand-in for the Wilddog SDK's value listener (see WilddogSync). */
package com.wilddog.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(SyncError error);
}
