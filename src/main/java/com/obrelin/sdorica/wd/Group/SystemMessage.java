/*
 * Builds a group message from a snapshot, keeping only the optional extra map and the node key.
 * Sender, content and group stay null, and the timestamp is local milliseconds as text.
 */
package com.obrelin.sdorica.wd.Group;

import com.wilddog.client.DataSnapshot;

import java.util.Map;

public class SystemMessage extends IGroupMessage {

    public SystemMessage() {
    }

    public SystemMessage(DataSnapshot dataSnapshot) {
        Map data = (Map)dataSnapshot.getValue();
        if (data.containsKey("extra")) {
            this.setExtra((Map)data.get("extra"));
        }

        this.setTimestamp("" + System.currentTimeMillis());
        this.setUniqueId(dataSnapshot.getRef().getKey());
    }
}
