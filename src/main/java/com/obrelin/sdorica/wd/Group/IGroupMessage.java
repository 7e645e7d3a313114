/*
 * Models one group chat message, built either from a raw map or from a snapshot. Both constructors
 * apply the same rule. A map with a "sender" key is a user message, with sender and content and no
 * extra map. Any other map gives an empty sender and content, plus an extra map that is empty when
 * absent. The timestamp is formatted by LogUtil and left null when that fails.
 */
package com.obrelin.sdorica.wd.Group;

import com.obrelin.sdorica.util.LogUtil;
import com.wilddog.client.DataSnapshot;
import com.wilddog.client.SyncReference;

import java.util.HashMap;
import java.util.Map;

public class IGroupMessage {
    private static final String TAG = "IGroupMessage";
    String Sender;
    String Group;
    String Content;
    String UniqueId;
    Map Extra;

    String Timestamp;


    public String getSender() {
        return Sender;
    }

    public void setSender(String sender) {
        Sender = sender;
    }

    public String getGroup() {
        return Group;
    }

    public void setGroup(String group) {
        Group = group;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getUniqueId() {
        return UniqueId;
    }

    public void setUniqueId(String uniqueId) {
        UniqueId = uniqueId;
    }

    public Map getExtra() {
        return Extra;
    }

    public void setExtra(Map extra) {
        Extra = extra;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }

    public IGroupMessage() {
    }

    /**
     * Here the caller passes the group and unique id, while the snapshot constructor reads them
     * from the node path.
     */
    public IGroupMessage(String group, String key, Map data) {
        if(data.containsKey("sender")) {
            this.Sender = (String) data.get("sender");
            this.Content = (String) data.get("content");
            this.Extra = null;
        } else {
            this.Sender = "";
            this.Content = "";
            if(data.containsKey("extra")) {
                // The extra value is cast to HashMap, so it must be a HashMap instance.
                this.Extra = (HashMap)data.get("extra");
            } else {
                this.Extra = new HashMap();
            }
        }
        this.Group = group;
        try {
            // Any exception from the cast or the formatting leaves Timestamp null and does not
            // stop construction.
            this.Timestamp = LogUtil.getJsonTimeBylongtime((Long) data.get("timestamp"));
        } catch(Exception e) {
            this.Timestamp = null;
        }
        this.UniqueId = key;
    }
    public IGroupMessage(DataSnapshot dataSnapshot) {
        SyncReference _ref = dataSnapshot.getRef();
        HashMap data = (HashMap) dataSnapshot.getValue();
        LogUtil.e(TAG, "data=" + data);

        if(data.containsKey("sender")) {
            this.Sender = (String) data.get("sender");
            this.Content = (String) data.get("content");
            this.Extra = null;
        } else {
            this.Sender = "";
            this.Content = "";
            if(data.containsKey("extra")) {
                this.Extra = (HashMap)data.get("extra");
            } else {
                this.Extra = new HashMap();
            }
        }
        // For a snapshot at groups/g1/m42, Group becomes g1 (the parent node's key) and UniqueId
        // becomes m42.
        this.Group = _ref.getParent().getKey();
        try {
            this.Timestamp = LogUtil.getJsonTimeBylongtime((Long) data.get("timestamp"));
        } catch(Exception e) {
            this.Timestamp = null;
        }
        this.UniqueId = _ref.getKey();
    }
    @Override
    public String toString() {
        return "IGroupMessage{" +
                "Sender='" + Sender + '\'' +
                ", Group='" + Group + '\'' +
                ", Content='" + Content + '\'' +
                ", UniqueId='" + UniqueId + '\'' +
                ", Extra=" + Extra +
                ", Timestamp='" + Timestamp + '\'' +
                '}';
    }

}
