/*
 * Builds a private message from a sync snapshot: content from the value map, sender from the
 * parent node's key, and the timestamp from the local clock.
 */
package com.obrelin.sdorica.wd.Chat;

import com.wilddog.client.DataSnapshot;
import com.wilddog.client.SyncReference;

import java.util.Map;

public class PrivateMessage extends IPrivateMessage {
    public PrivateMessage() {
    }

    public PrivateMessage(DataSnapshot dataSnapshot) {
        SyncReference _ref = dataSnapshot.getRef();
        Map data = (Map)dataSnapshot.getValue();
        this.setSender(_ref.getParent().getKey());
        this.setContent((String)data.get("content"));
        this.setTimestamp(System.currentTimeMillis());
    }
}
