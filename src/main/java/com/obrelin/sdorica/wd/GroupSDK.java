/*
 * Bridges a Wilddog Sync database to Unity for group chat and presence. initGroup must run first:
 * it builds the references and collections, watches the connection flag and this player's system
 * messages. listenGroup then watches one group's messages and writes a presence marker for it.
 * Incoming messages and presence changes are pushed to the Unity object through sendMsg and also
 * kept in bounded lists that Unity can poll with the count and pop methods. _presenceStateRef
 * links groups to their markers across unlistenGroup, reconnects and signOut, while
 * queryHistoryMsgmap keeps a history query's messages from being pushed twice.
 */
package com.obrelin.sdorica.wd;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obrelin.sdorica.util.LogUtil;
import com.obrelin.sdorica.wd.Group.IGroupMessage;
import com.obrelin.sdorica.wd.Group.InGamePresence;
import com.obrelin.sdorica.wd.Group.SystemMessage;
import com.unity3d.player.UnityPlayer;
import com.wilddog.client.ChildEventListener;
import com.wilddog.client.DataSnapshot;
import com.wilddog.client.ServerValue;
import com.wilddog.client.SyncError;
import com.wilddog.client.SyncReference;
import com.wilddog.client.ValueEventListener;
import com.wilddog.client.WilddogSync;
import com.wilddog.wilddogauth.WilddogAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupSDK  {
    private final static String TAG = "GroupSDK";
    /**
     * Created by the first getInstance call; every later call returns this same object, so all
     * state below is shared by every caller.
     */
    public static GroupSDK groupSDK;
    public String objectName;
    /**
     * These values are only defaults: initGroup overwrites them with 50 messages, 300 presence
     * entries and a listen window of 1.
     */
    public static int MessageQueueSize = 300;
    public static int PresenceQueueSize = 300;
    /**
     * Used as the limitToLast count for live group listening, so when a listener attaches, only
     * this many of the newest existing messages arrive as added children before new ones.
     */
    public static int ListenBufferSize = 50;
    public static GroupSDK getInstance() {
        if (groupSDK == null) {
            groupSDK = new GroupSDK();
        }
        return groupSDK;
    }

    /**
     * The name must be set before any push, since sendMsg passes it to UnitySendMessage as the
     * target GameObject.
     */
    public void initObjectName(String msgObjectName) {
        objectName = msgObjectName;
    }


    public String InGameId;
    public SyncReference _groupMessagesRef;
    public SyncReference _connectionRef;
    public SyncReference _presenceRef;
    public SyncReference _groupPresenceRef;
    public SyncReference _systemMessageRef;
    /**
     * Maps a group id to its marker at group_presence/gid/InGameId/pushKey. An entry appears only
     * after the marker's onDisconnect removal has been registered.
     */
    private HashMap<String, SyncReference> _presenceStateRef;
    public boolean online;
    /**
     * Raw lists whose newest entry is at the end, so the pop methods hand back the most recent
     * item first.
     */
    public List _messageQueue;
    public List _presenceQueue;
    public String _myPresenceKey;
    /**
     * Holds the unique ids returned by the latest QueryInitGroupMessages. OnGroupMessageAdded
     * skips those ids so a message is not pushed both as history and as live.
     */
    public HashMap<String, Object> queryHistoryMsgmap;

    /**
     * Every field is assigned before the two listeners are added at the end, because
     * OnConnectionValueChanged reads _presenceRef, InGameId and _presenceStateRef.
     */
    public void initGroup(String msgInGameId)
    {
        LogUtil.e(TAG, "initGroup=" + msgInGameId);
        InGameId = msgInGameId;
        MessageQueueSize = 50;
        PresenceQueueSize = 300;
        ListenBufferSize = 1;
        WilddogSync wilddogSync = WilddogSync.getInstance();
        // Called here so that a new initGroup after signOut, which went offline, reconnects.
        WilddogSync.goOnline();
        this._groupMessagesRef = wilddogSync.getReference("group_messages");
        this._connectionRef = wilddogSync.getReference(".info/connected");
        this._presenceRef = wilddogSync.getReference("presence");
        this._groupPresenceRef = wilddogSync.getReference("group_presence");
        this._systemMessageRef = wilddogSync.getReference("system_messages").child(InGameId);
        this.online = false;
        this._presenceStateRef = new HashMap<>();
        this._messageQueue = new ArrayList<>();
        this._presenceQueue = new ArrayList<>();
        this.queryHistoryMsgmap = new HashMap<String, Object>();
        _connectionRef.addValueEventListener(OnConnectionValueChanged);
        // With limitToLast(1), attaching delivers the newest existing system message once, and
        // after that each one that is added.
        _systemMessageRef.orderByChild("timestamp").limitToLast(1).addChildEventListener(OnSystemMessageAdded);
    }

    /**
     * push() gives each message its own key, and the TIMESTAMP placeholder is filled in by the
     * server. When the write fails with 26101, only a new token is requested; this message is not
     * written again here.
     */
    public void sendToGroup(String gid, String content) {
        LogUtil.e(TAG, "sendToGroup=" + WilddogAuth.getInstance().getCurrentUser() + "_" + WilddogAuth.getInstance().getCurrentUser().getUid());
        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("sender", InGameId);
        msgMap.put("content", content);
        msgMap.put("timestamp", ServerValue.TIMESTAMP);
        LogUtil.e(TAG, "sendToGroupUser=" + msgMap.toString());
        this._groupMessagesRef.child(gid).push().setValue(msgMap, new SyncReference.CompletionListener() {
            @Override
            public void onComplete(SyncError syncError, SyncReference syncReference) {
                LogUtil.e(TAG, "sendToGrouponComplete" + syncError);
                // 26101: the auth token has expired, fetch a new one
                if (syncError != null && 26101 == syncError.getErrCode()) {
                    WD.currentInstance.getWDToken();
                }
            }
        });
    }

    public void listenGroup(String msgGroupId) {
        LogUtil.e(TAG, "listenGroup=" + msgGroupId);
        listenGroupAfterQuery(msgGroupId);
    }

    /**
     * Watches the group's messages, then writes a presence marker, then reads the group's current
     * members once. The presence read is issued before the marker's callback can write it, so that
     * snapshot may not yet include this player.
     */
    private void listenGroupAfterQuery(final String gid) {
        _groupMessagesRef.child(gid).orderByChild("timestamp").limitToLast(ListenBufferSize).addChildEventListener(OnGroupMessageAdded);
        final SyncReference marker = _groupPresenceRef.child(gid).child(InGameId).push();
        // Removal on disconnect is registered first and the marker is written only in its
        // callback, so a marker never exists on the server without its cleanup.
        marker.onDisconnect().removeValue(new SyncReference.CompletionListener() {
            @Override
            public void onComplete(SyncError syncError, SyncReference syncReference) {
                LogUtil.e(TAG, "listenGroupsyncError=" + syncError);
                // Storing the marker here makes unlistenGroup and the reconnect handler aware of
                // this group, but only from this callback on.
                _presenceStateRef.put(gid, marker);
                marker.setValue(true);
            }
        });
        QueryInitGroupPresence(gid);
    }

    /**
     * Receives both the ListenBufferSize newest existing messages and later additions. A message
     * is dropped if the last history query already returned it or if it has no timestamp.
     * Otherwise it is pushed as TYPE_GROUPADDMESSAGE and queued.
     */
    public ChildEventListener OnGroupMessageAdded = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            LogUtil.e(TAG, "OnGroupMessageAddedonChildAdded=" + dataSnapshot.toString());
            IGroupMessage msg = new IGroupMessage(dataSnapshot);
            if (!queryHistoryMsgmap.containsKey(msg.getUniqueId()) &&
                    msg.getTimestamp() != null) {
                // The model is turned into text and parsed back so that sendMsg's JSONObject
                // overload receives it.
                sendMsg(Constant.TYPE_GROUPADDMESSAGE, 1, JSON.parseObject(toJsonStrbyModel(msg).toString()));
                addToQueue(_messageQueue, msg, MessageQueueSize);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(SyncError error) {

        }
    };

    /**
     * Acts only on groups whose presence marker callback has completed. removeEventListener has to
     * get the same query shape used in listenGroupAfterQuery, including the current
     * ListenBufferSize. If ListenBufferSize changes between listen and unlisten, the query
     * differs. The group's presence marker is removed as well.
     */
    public void unlistenGroup(String gid)
    {
        LogUtil.e(TAG, "unlistenGroup=" + gid);
        if (_presenceStateRef.containsKey(gid)) {
            _presenceStateRef.remove(gid).removeValue();
            _groupMessagesRef.child(gid).orderByChild("timestamp").limitToLast(ListenBufferSize).removeEventListener(OnGroupMessageAdded);
        }
    }

    /**
     * Counts what is queued across every listened group, returned as {"count":n}.
     */
    public String messageCount() {
        JSONObject countDataJson = new JSONObject();
        countDataJson.put("count", _messageQueue.size());
        return countDataJson.toString();
    }

    /**
     * Takes the last element, so entries come out newest-added first. Returns null when the queue
     * is empty. The result is {"code":1,"data":"..."}, with data holding a JSON string rather than
     * a nested object, in the keys that the push uses.
     */
    public String popMessage() {
        if (_messageQueue.size() > 0) {
            IGroupMessage msg = (IGroupMessage) _messageQueue.get(_messageQueue.size() - 1);
            _messageQueue.remove(_messageQueue.size() - 1);
            return getSendJson(1, toJsonStrbyModel(msg).toString());
        }
        return null;
    }

    public interface Action {
        void Do();
    }

    /**
     * Clears the earlier query's ids first, so only this query's messages are filtered from live
     * delivery. If the group has no messages, dataMap is null, so neither the push nor the action
     * happens. The action does run on cancel.
     */
    public void QueryInitGroupMessages(String gid, int count, final Action groupMessagesAction) {
        queryHistoryMsgmap.clear();
        _groupMessagesRef.child(gid).orderByChild("timestamp")
            .limitToLast(count)
            .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    List<JSONObject> querylist = new ArrayList<JSONObject>();
                    Map<String, Object> dataMap= (Map<String, Object>)dataSnapshot.getValue();
                    if (dataMap != null) {
                        for (String key : dataMap.keySet()) {
                            Map<String, Object> msgMap= (Map<String, Object>)dataMap.get(key);
                            // The snapshot sits at group_messages/gid, so its key is the group id
                            // and each map key is a message's push key.
                            IGroupMessage msg = new IGroupMessage(dataSnapshot.getKey(), key, msgMap);
                            if (msg.getTimestamp() != null) {
                                querylist.add(toJsonStrbyModel(msg));
                                queryHistoryMsgmap.put(msg.getUniqueId(), msg);
                                LogUtil.e(TAG, "QueryInitGroupMessagesmsg=" + msg.toString());
                            } else {
                                LogUtil.e(TAG, "QueryInitGroupMessagesmsgError=" + msgMap);
                            }
                        }
                        sendMsg(Constant.TYPE_GROUPINITMESSAGE, 1, JSON.parseArray(JSON.toJSONString(querylist)));
                        if (groupMessagesAction != null) groupMessagesAction.Do();
                        }
                    }

                @Override
                public void onCancelled(SyncError syncError) {
                    if (groupMessagesAction != null) groupMessagesAction.Do();
                }
            });
    }

    /**
     * Each child key under group_presence/gid is an InGameId, with that player's markers below it.
     * So a player with several markers is reported once, always as online. An empty group sends
     * nothing.
     */
    public void QueryInitGroupPresence(String gid) {
        _groupPresenceRef.child(gid)
        .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LogUtil.e(TAG, "QueryInitGroupPresence=" + dataSnapshot);
                List<InGamePresence> querylist = new ArrayList<InGamePresence>();
                Map<String, Object> dataMap = (Map<String, Object>) dataSnapshot.getValue();
                if (dataMap != null) {
                    for (String key : dataMap.keySet()) {
                        LogUtil.e(TAG, "QueryInitGroupPresencekeySet=" + dataMap.get(key));
                        InGamePresence presence = new InGamePresence(key, true);
                        querylist.add(presence);
                    }
                    sendMsg(Constant.TYPE_GROUPINITPRESENCE, 1, JSON.parseArray(JSON.toJSONString(querylist)));
                }
            }
            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }

    public String PresenceCount() {
        JSONObject countDataJson = new JSONObject();
        countDataJson.put("count", _presenceQueue.size());
        return countDataJson.toString();
    }

    /**
     * Works like popMessage: newest first, null when empty, and data holds the model's JSON text.
     */
    public String PopPresence() {
        if (_presenceQueue.size() > 0) {
            InGamePresence msg = (InGamePresence) _presenceQueue.get(_presenceQueue.size() - 1);
            _presenceQueue.remove(_presenceQueue.size() - 1);
            return getSendJson(1, JSON.toJSONString(msg));
        }
        return null;
    }

    /**
     * Each time the connection reports true, a fresh marker is written under presence/InGameId,
     * holding when this session came online. _myPresenceKey then tracks only that newest key.
     */
    public ValueEventListener OnConnectionValueChanged = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The value is unboxed to a primitive boolean, so this relies on the connection flag
            // holding a Boolean.
            boolean connected = dataSnapshot.getValue(Boolean.class);
            LogUtil.e(TAG, "connected=" + connected);
            if (connected) {
                SyncReference myPresenceRoot = _presenceRef.child(InGameId);
                // A fresh push key is created on every connect, so each session writes a separate
                // child rather than overwriting an earlier one.
                SyncReference conn = myPresenceRoot.push();
                _myPresenceKey = conn.getKey();
                // Registered before the write, so the server removes this session's marker when
                // the connection drops.
                conn.onDisconnect().removeValue();
                conn.setValue(Collections.singletonMap("timestamp", ServerValue.TIMESTAMP));
                // The markers of the groups still listened to were removed at the disconnect.
                for (SyncReference marker : _presenceStateRef.values()) {
                    marker.onDisconnect().removeValue();
                    marker.setValue(true);
                }
                // Attached once: the listener of an earlier connect is detached first.
                myPresenceRoot.removeEventListener(OnPresenceOnline);
                myPresenceRoot.addChildEventListener(OnPresenceOnline);
            } else {
                System.out.println("not connected");
            }
        }

        @Override
        public void onCancelled(SyncError error) {
        }
    };

    /**
     * Listens on presence/InGameId, this player's own session markers. Suppose device A wrote k1
     * and device B, with the same InGameId, now writes k2. A gets onChildAdded for k2, which
     * differs from _myPresenceKey, and pushes this InGameId as online. The parent key is used as
     * the id because the snapshot is a single session's marker.
     */
    public ChildEventListener OnPresenceOnline = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            LogUtil.e(TAG, "OnPresenceOnline=" + dataSnapshot.toString());
            if (dataSnapshot != null && !dataSnapshot.getKey().equals(_myPresenceKey)) {
                InGamePresence model = new InGamePresence(dataSnapshot.getRef().getParent().getKey(), true);
                sendMsg(Constant.TYPE_GROUPADDPRESENCE, 1, JSON.parseObject(JSON.toJSONString(model)));
                addToQueue(_presenceQueue, model, PresenceQueueSize);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // Removals are not filtered by _myPresenceKey, so any session marker that goes away is
            // reported as offline for this InGameId.
            LogUtil.e(TAG, "OnPresenceonChildRemoved=" + dataSnapshot.toString());
            if (dataSnapshot != null) {
                InGamePresence model = new InGamePresence(dataSnapshot.getRef().getParent().getKey(), false);
                sendMsg(Constant.TYPE_GROUPREMOVEPRESENCE, 1, JSON.parseObject(JSON.toJSONString(model)));
                addToQueue(_presenceQueue, model, PresenceQueueSize);
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(SyncError error) {

        }
    };

    public ChildEventListener OnSystemMessageAdded = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            LogUtil.e(TAG, "OnSystemMessageAddedonChildAdded=" + dataSnapshot.toString());
            if (dataSnapshot != null) {
                // Each system message arriving from system_messages/InGameId is wrapped as a
                // SystemMessage and pushed; it is not queued.
                SystemMessage systemMessage = new SystemMessage(dataSnapshot);
                sendMsg(Constant.TYPE_GROUPADDSYSTEMMESSAGE, 1, JSON.parseObject(JSON.toJSONString(systemMessage)));
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(SyncError error) {

        }
    };

    /**
     * A non-null _presenceStateRef shows that initGroup has run. Group markers are removed while
     * still online, then each listener is detached with the same query shape that attached it, and
     * only then does the client go offline and sign out.
     */
    public void signOut() {
        Log.e(TAG, "signOut=");
        if (_presenceStateRef != null) {
            // unlistenGroup removes entries, so iterate over a copy of the keys
            for (String key : new ArrayList<>(_presenceStateRef.keySet())) {
                unlistenGroup(key);
            }
            _connectionRef.removeEventListener(OnConnectionValueChanged);
            _presenceRef.child(InGameId).removeEventListener(OnPresenceOnline);
            _systemMessageRef.orderByChild("timestamp").limitToLast(1).removeEventListener(OnSystemMessageAdded);
            SyncReference.goOffline();
            WilddogAuth.getInstance().signOut();
        }
    }

    /**
     * Wraps data as {"type":t,"code":c,"data":...}. Exceptions are printed rather than thrown, so
     * a failed push doesn't break the listener callback that called it.
     */
    public void sendMsg(int typeNum, int code, JSONObject dataJson) {
        try{
            JSONObject jsonToUnity = new JSONObject();
            jsonToUnity.put("type", typeNum);
            jsonToUnity.put("code", code);
            jsonToUnity.put("data", dataJson);
            try {
                LogUtil.e(TAG, "sendMsg=" + jsonToUnity.toString());
                UnityPlayer.UnitySendMessage(objectName,
                        Constant.UNITY_METHOD_NAME, jsonToUnity.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Same envelope as the JSONObject overload, used for the initial history and presence lists.
     */
    public void sendMsg(int typeNum, int code, JSONArray dataJson) {
        try{
            JSONObject jsonToUnity = new JSONObject();
            jsonToUnity.put("type", typeNum);
            jsonToUnity.put("code", code);
            jsonToUnity.put("data", dataJson);
            try {
                LogUtil.e(TAG, "sendMsg=" + jsonToUnity.toString());
                UnityPlayer.UnitySendMessage(objectName,
                        Constant.UNITY_METHOD_NAME, jsonToUnity.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Keeps what a listener received for Unity to pull, dropping the oldest past size.
     */
    private void addToQueue(List queue, Object model, int size) {
        queue.add(model);
        if (queue.size() > size) {
            queue.remove(0);
        }
    }

    /**
     * Here data is a string, unlike sendMsg where it is a nested JSON value.
     */
    public String getSendJson(int code, String dataJson) {
        try{
            JSONObject jsonToUnity = new JSONObject();
            jsonToUnity.put("code", code);
            jsonToUnity.put("data", dataJson);
            return jsonToUnity.toString();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses capitalized keys. Both the live push and popMessage go through this method, so Unity
     * sees one shape for a message either way.
     */
    public JSONObject toJsonStrbyModel(IGroupMessage group)
    {
        JSONObject model = new JSONObject();
        model.put("Sender", group.getSender());
        model.put("Group", group.getGroup());
        model.put("Content", group.getContent());
        model.put("UniqueId", group.getUniqueId());
        model.put("Extra", group.getExtra());
        model.put("Timestamp", group.getTimestamp());
        return model;
    }
}
