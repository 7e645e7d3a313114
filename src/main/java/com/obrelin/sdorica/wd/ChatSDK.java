/*
 * Links a realtime sync database to a Unity scene for one-to-one chat. initChat must run first: it
 * sets the local player id, the database references and the caches, and it watches the connection
 * state. On each connection it writes a presence entry that the server removes when the connection
 * drops. ListenPlayer subscribes to another player's presence and to the unread messages they
 * sent. Each event is pushed to Unity at once through sendMsg and also kept in a bounded list that
 * Unity can poll with the Count and Pop methods. signOut detaches the listeners and goes offline.
 */
package com.obrelin.sdorica.wd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrelin.sdorica.wd.Chat.IPresence;
import com.obrelin.sdorica.wd.Chat.IPrivateMessage;
import com.obrelin.sdorica.wd.Chat.Presence;
import com.obrelin.sdorica.wd.Chat.PrivateMessage;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatSDK {
    /**
     * Created on the first getInstance call; every caller then shares this one instance and its
     * queues.
     */
    public static ChatSDK chatSDK;
    /**
     * The Unity object that sendMsg addresses; initObjectName must set it before any event
     * arrives.
     */
    public  String objectName;

    /**
     * The local player's id. It is the key for this player's presence node and for their incoming
     * message folder.
     */
    public String _oid;

    public SyncReference _presenceRef;
    public SyncReference _connectionRef;
    public SyncReference _privateMessagesRef;

    /**
     * Events are appended in arrival order, so the newest is at the end, where the Pop methods
     * take from.
     */
    public List<IPrivateMessage> _messageQueue;
    public List<IPresence> _presenceQueue;
    public List<String> _listeningPlayers;


    public int MessageQueueSize, PresenceQueueSize;

    /**
     * 功能描述: 获取ChatSDK实例
     */
    public static ChatSDK getInstance() {
        if (chatSDK == null) {
            chatSDK = new ChatSDK();
        }
        return chatSDK;
    }


    /**
     * 功能描述: 初始化所有的数据
     */
    public void initChat(String oid) {


        // Each cache holds at most 300 events; addToQueue drops the oldest beyond that.
        MessageQueueSize = 300;
        PresenceQueueSize = 300;

        WilddogSync wilddogSync = WilddogSync.getInstance();
        // Going online here lets initChat run again after signOut has taken the client offline.
        WilddogSync.goOnline();
        _oid = oid;
        _presenceRef = wilddogSync.getReference("presence");
        _privateMessagesRef = wilddogSync.getReference("private_messages");
        _connectionRef = wilddogSync.getReference(".info/connected");

        _messageQueue = new ArrayList<IPrivateMessage>();
        _presenceQueue = new ArrayList<IPresence>();
        _listeningPlayers = new ArrayList<String>();

        // Attached last, so _oid and _presenceRef are already set when the first connection
        // callback arrives.
        _connectionRef.addValueEventListener(OnConnectionValueChanged);

    }

    /**
     * 功能描述: 监听的数据变化是否已经终端连接
     */
    public ValueEventListener OnConnectionValueChanged = new ValueEventListener() {
        public void onDataChange(DataSnapshot dataSnapshot) {
            boolean connected = dataSnapshot.getValue(Boolean.class);

            if (connected) {
                // Each connection pushes its own child under presence/<_oid>, so a player has one
                // child per live connection.
                SyncReference myPresenceRoot = _presenceRef.child(_oid);
                final SyncReference conn = myPresenceRoot.push();
                // 断开连接时移除本次在线记录
                conn.onDisconnect().removeValue(new SyncReference.CompletionListener() {
                    @Override
                    public void onComplete(SyncError syncError, SyncReference syncReference) {
                        // 写入本次在线记录：上线时间
                        conn.setValue(Collections.singletonMap("timestamp", ServerValue.TIMESTAMP));
                    }
                });
            } else {
                // When disconnected nothing is written; the server-side removal registered earlier
                // deletes the old entry.
                System.out.println("not connected");
            }
        }

        public void onCancelled(SyncError error) {

        }
    };


    /**
     * 功能描述: 监听指定玩家的在线状态和未读私聊消息
     */
    public void ListenPlayer(String oid) {

        // Fires for each connection child of that player's presence node (see OnPresenceOnline).
        _presenceRef.child(oid).addChildEventListener(OnPresenceOnline);

        // Messages live at private_messages/<receiver>/<sender>, so this path holds what oid sent
        // to this player. Only children whose read field is false reach the listener.
        _privateMessagesRef.child(_oid).child(oid).orderByChild("read").equalTo(false).addChildEventListener(OnPrivateMessageAdded);

        // Each call adds oid again, so listening twice stores it twice, and UnlistenPlayer removes
        // one copy per call.
        _listeningPlayers.add(oid);
        QueryInitPrivateMessages(oid, 300);


    }

    /**
     * 功能描述: 取消监听指定玩家
     */
    public void UnlistenPlayer(String oid) {

        // Listeners are detached only for a player that was recorded. The query must be rebuilt
        // with the same path and filter to match the one ListenPlayer registered.
        if (_listeningPlayers.remove(oid)) {
            _presenceRef.child(oid).removeEventListener(OnPresenceOnline);

            _privateMessagesRef.child(_oid).child(oid).orderByChild("read").equalTo(false).removeEventListener(OnPrivateMessageAdded);
        }

    }

    /**
     * 功能描述: 给指定玩家发送私聊消息
     */
    public void SendToPlayerOid(String oid, String message) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("sender", _oid);
        data.put("content", message);
        data.put("timestamp", ServerValue.TIMESTAMP);
        // Starting as unread makes the message match the receiver's read == false listener.
        data.put("read", false);
        // Written under the receiver's folder, keyed by sender, with a generated child key. The
        // server fills in the timestamp placeholder.
        _privateMessagesRef.child(oid).child(_oid).push().setValue(data);


    }

    /**
     * 功能描述:返回缓存信息接口缓存的长度
     */
    public String MessageCount() {
        JSONObject object = new JSONObject();
        // Produces text such as {"count":3}.
        object.put("count", _messageQueue.size());
        return object.toString();
    }


    /**
     * 功能描述: 返回数据list最后一个，并移除集合最后一个元素
     */
    public String PopMessage() {
        String sendJson = null;
        if (_messageQueue.size() > 0) {
            // Takes the newest cached event, so repeated pops return events newest first. An empty
            // cache gives null.
            IPrivateMessage msg = _messageQueue.get(_messageQueue.size() - 1);

            _messageQueue.remove(_messageQueue.size() - 1);
            // Unlike sendMsg, the message JSON is stored as a string value, for example
            // {"code":1,"data":"{...}"}.
            sendJson = getSendJson(1, JSON.toJSONString(msg));
        }
        return sendJson;
    }

    //事件回调监听
    private ChildEventListener OnPrivateMessageAdded = new ChildEventListener() {

        @Override

        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

            if (dataSnapshot != null) {
                PrivateMessage model = new PrivateMessage(dataSnapshot);

                // Unity is told at once with type 10008, and the same model is also cached for
                // later polling.
                sendMsg(Constant.TYPE_PRIVATEADDMESSAGE, 1, JSON.toJSONString(model));
                addToQueue(_messageQueue, model, MessageQueueSize);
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
     * 功能描述: 返回缓存信息接口缓存的长度
     */
    public String PresenceCount() {
        JSONObject object = new JSONObject();
        object.put("count", _presenceQueue.size());
        return object.toString();
    }

    /**
     * 功能描述: 返回数据list最后一个，并移除集合最后一个元素
     */
    public String PopPresence() {
        String sendJson = null;
        if (_presenceQueue.size() > 0) {
            IPresence msg = _presenceQueue.get(_presenceQueue.size() - 1);
            _presenceQueue.remove(_presenceQueue.size() - 1);
            sendJson = getSendJson(1, JSON.toJSONString(msg));
        }
        return sendJson;
    }

    /**
     * 功能描述: 监听在线状态
     */
    public ChildEventListener OnPresenceOnline = new ChildEventListener() {
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            if (dataSnapshot != null) {
                // The snapshot is a connection child under presence/<oid>, so the parent's key is
                // the watched player's id.
                Presence model = new Presence(dataSnapshot.getRef().getParent().getKey(), true, (Map) dataSnapshot.getValue());
                sendMsg(Constant.TYPE_PRIVATEADDPRESENCE, 1, JSON.toJSONString(model));
                addToQueue(_presenceQueue, model, PresenceQueueSize);
            }
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

        }

        public void onChildRemoved(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                // Removal of a connection entry is reported with the online flag false and cached
                // like an arrival.
                Presence model = new Presence(dataSnapshot.getRef().getParent().getKey(), false, (Map) dataSnapshot.getValue());

                sendMsg(Constant.TYPE_PRIVATEREMOVEPRESENCE, 1, JSON.toJSONString(model));
                addToQueue(_presenceQueue, model, PresenceQueueSize);
            }
        }

        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        public void onCancelled(SyncError error) {

        }
    };


    /**
     * 功能描述:  获取历史消息接口
     */
    public void QueryInitPrivateMessages(final String oid, final int number) {
        // First of two one-shot reads: the last `number` messages this player sent to oid.
        _privateMessagesRef.child(oid).child(_oid).orderByChild("timestamp").limitToLast(number).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                final List<IPrivateMessage> querylist = new ArrayList<IPrivateMessage>();
                // The value is a map keyed by child key, so iteration order is not time order;
                // sorting happens in the second step.
                Map dataMap = (Map) dataSnapshot.getValue();
                if (dataMap != null) {
                    Iterator it = dataMap.keySet().iterator();
                    while (it.hasNext()) {
                        Object key = it.next();
                        Map msgMap = (Map) dataMap.get(key);
                        IPrivateMessage msg = new IPrivateMessage(msgMap);
                        querylist.add(msg);
                    }
                }
                // The second read is started only after this one finishes, and both results are
                // merged into this list.
                QueryPrivateMessagesNext(oid, number, querylist);
            }

            public void onCancelled(SyncError error) {

            }
        });
    }


    public void QueryPrivateMessagesNext(final String oid, final int number, final List<IPrivateMessage> queryList) {
        // Second read: the last `number` messages oid sent to this player, appended to the first
        // read's list.
        _privateMessagesRef.child(_oid).child(oid).orderByChild("timestamp").limitToLast(number).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map dataMap = (Map) dataSnapshot.getValue();
                if (dataMap != null) {
                    Iterator it = dataMap.keySet().iterator();
                    while (it.hasNext()) {
                        Object key = it.next();
                        Map msgMap = (Map) dataMap.get(key);
                        IPrivateMessage msg = new IPrivateMessage(msgMap);
                        queryList.add(msg);
                    }
                }
                Collections.sort(queryList, new Comparator<IPrivateMessage>() {
                    public int compare(IPrivateMessage o1, IPrivateMessage o2) {
                        return Long.compare(o1.getTimestamp(), o2.getTimestamp());
                    }
                });
                // Sorting oldest-first and then reversing puts the newest message at index 0.
                Collections.reverse(queryList);
                List<IPrivateMessage> messageList = new ArrayList<IPrivateMessage>();

                // 最多取最新的10条
                int trueSize;
                // Up to 2 × number messages can be merged. For example, 300 + 300 = 600 entries
                // shrink to the newest 10.
                if (queryList.size() > 10) {
                    trueSize = 10;
                } else {
                    trueSize = queryList.size();
                }
                for (int i = 0; i < trueSize; i++) {
                    messageList.add(queryList.get(i));
                }
                // Sent as a JSON array; sendMsg keeps it as an array.
                sendMsg(Constant.TYPE_PRIVATEINITMESSAGE, 1, JSON.toJSONString(messageList));
            }

            public void onCancelled(SyncError error) {

            }
        });
    }

    /**
     * 功能描述:  登出清空所有数据
     */
    public void signOut() {
        // Detached first, so a late connection callback cannot push a new presence entry during
        // sign-out.
        _connectionRef.removeEventListener(OnConnectionValueChanged);
        // Iterates over a copy because UnlistenPlayer removes entries from _listeningPlayers.
        // Iterating the original would throw ConcurrentModificationException.
        Iterator<String> playerIt = new ArrayList<String>(_listeningPlayers).iterator();
        while (playerIt.hasNext()) {
            UnlistenPlayer(playerIt.next());
        }

        // Dropping the connection lets the server run the onDisconnect removals, deleting this
        // player's presence entries.
        SyncReference.goOffline();
        WilddogAuth.getInstance().signOut();
    }

    /**
     * 功能描述: 设置unity3d 物体名字,方便unity3d 回调接口
     * 在unity登录的时候必须调用initObjectName（String objectName）来给UnitySendMessage添加挂载的物体名称！
     */
    public void initObjectName(String objectName) {
        this.objectName = objectName;
    }

    /**
     * 功能描述:  反馈给unity3d 平台
     */
    public void sendMsg(int type, int code, String dataJson) {
        try {
            // Every payload sent to Unity has the shape {"code":…, "data":…, "type":…}.
            JSONObject json = new JSONObject();
            json.put("code", code);
            // An array, such as the history list, stays an array.
            json.put("data", JSON.parse(dataJson));
            json.put("type", type);

            try {
                // Throwable also catches Errors, which the outer Exception handler would not.
                UnityPlayer.UnitySendMessage(objectName, Constant.UNITY_METHOD_NAME, json.toString());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 功能描述: 保存监听收到的数据供unity3d拉取，超过size时移除最旧的一条
     */
    private <T> void addToQueue(List<T> queue, T model, int size) {
        // With size 300, the 301st add removes index 0, the oldest, so the list keeps the newest
        // 300.
        queue.add(model);
        if (queue.size() > size) {
            queue.remove(0);
        }
    }

    /**
     * Returns null if building the JSON fails; dataJson is embedded as a plain string.
     */
    public String getSendJson(int code, String dataJson) {
        String sendInfo = null;
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("data", dataJson);
            sendInfo = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendInfo;
    }

}
