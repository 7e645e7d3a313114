/*
 * Drives WD and the GroupSDK and ChatSDK singletons through their JSON-string entry points, as a
 * Unity caller would. It checks results in two places: the shared sync tree, read back through
 * single-value listeners, and UnityPlayer.sent, filtered per test by game object and message type.
 * Each test signs in first: init against a local token server started once per JVM, then
 * _InitializeListeners, and the private-chat tests also call InitializeListenersPlayer. Another
 * player is imitated by writing straight into the tree with push().setValue. The tree and
 * UnityPlayer.sent keep their contents from one test to the next, so each test keys its paths and
 * Unity object by its own id.
 */
package com.obrelin.sdorica.wd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.wilddog.client.DataSnapshot;
import com.wilddog.client.ServerValue;
import com.wilddog.client.SyncError;
import com.wilddog.client.SyncReference;
import com.wilddog.client.ValueEventListener;
import com.wilddog.client.WilddogSync;
import com.wilddog.wilddogauth.WilddogAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tokenserver.TokenServer;

/**
 * The jobs of the plug-in, driven as Unity drives them: through WD and the SDK singletons, signed
 * in against the token server stand-in, reading what reached Unity from the UnityPlayer stand-in.
 * Another client's or the game server's writes go straight into the sync stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WDTest {
    /**
     * Static, so the first setUp starts it and every later test in the JVM reuses it; url() reads
     * its port from the bound address.
     */
    private static HttpServer tokenServer;
    /**
     * Counts setUp calls across test instances, because JUnit builds a fresh WDTest for each test
     * method; the ids run player1, player2, and so on.
     */
    private static int runs;

    private WD wd;
    /** This test's Unity object and in-game id, so that earlier tests' listeners don't count. */
    private String id;

    @Before
    public void setUp() throws Exception {
        if (tokenServer == null) {
            tokenServer = TokenServer.start(0);
        }
        // Nulls the static SDK fields before each test, while tokenServer and runs keep their
        // values.
        GroupSDK.groupSDK = null;
        ChatSDK.chatSDK = null;
        // Pre-increment makes the first id player1. The id is both the Unity object name and the
        // in-game id, so pushed() can skip deliveries to earlier tests' objects, since
        // UnityPlayer.sent is not cleared here.
        id = "player" + (++runs);
        wd = new WD(Robolectric.buildActivity(Activity.class).setup().get());
        wd.setObjectName(id);
    }

    private String url() {
        return "http://127.0.0.1:" + tokenServer.getAddress().getPort();
    }

    /** As Unity does: init, then _InitializeListeners once the sign-in has had time to finish. */
    private void signIn() throws Exception {
        awaitToken();
        // _InitializeListeners answers the string "true" or "false"; anything but "true" fails
        // here, so awaitToken must have seen the sign-in complete first.
        assertEquals("true", wd._InitializeListeners("{\"inGameId\":\"" + id + "\"}"));
    }

    private void awaitToken() throws Exception {
        // The login name is "login-" plus the id. The loop waits for the current uid to equal it,
        // so a user left signed in by an earlier test does not end the wait early.
        wd.init("login-" + id, url());
        // Polls every 20 ms for at most 250 tries, about 5 seconds; if the uid never matches, the
        // loop just ends and the caller's next assertion fails.
        for (int i = 0; i < 250 && (WilddogAuth.getInstance().getCurrentUser() == null
                || !WilddogAuth.getInstance().getCurrentUser().getUid().equals("login-" + id)); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(20);
    }

    /** Signs in and starts private chat as this test's player, whose oid it returns. */
    private String startPrivateChat() throws Exception {
        signIn();
        wd.InitializeListenersPlayer("{\"oid\":\"o-" + id + "\"}");
        // The same "o-" plus id given to InitializeListenersPlayer, so callers can build
        // private_messages paths from the returned oid.
        return "o-" + id;
    }

    private static SyncReference ref(String path) {
        return WilddogSync.getInstance().getReference(path);
    }

    /** Read as a client reads it. */
    private static Map<String, Object> value(String path) {
        // A one-element array, because the anonymous listener can only write to an effectively
        // final local. This works only because the shown Query calls onDataChange before
        // addListenerForSingleValueEvent returns.
        final Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(SyncError error) {
            }
        });
        // A path holding a leaf makes this cast throw ClassCastException; a path with no children
        // gives null, which several tests assert.
        return (Map<String, Object>) value[0];
    }

    /** What reached this test's Unity object with the given type, in order. */
    private List<Object> pushed(int type) {
        List<Object> data = new ArrayList<>();
        // Iteration over a Collections.synchronizedList must hold the list's own lock.
        synchronized (UnityPlayer.sent) {
            for (String[] call : UnityPlayer.sent) {
                JSONObject message = JSON.parseObject(call[2]);
                // Keeps only onMessageReceived deliveries to this test's object whose JSON type
                // equals the given type. Each kept delivery must also carry code 1, or the
                // caller's test fails right here.
                if (call[0].equals(id) && call[1].equals("onMessageReceived") && message.getIntValue("type") == type) {
                    assertEquals(1, message.getIntValue("code"));
                    // The data field as fastjson parsed it, so callers cast to JSONArray or
                    // JSONObject depending on the message type.
                    data.add(message.get("data"));
                }
            }
        }
        return data;
    }

    private static Map<String, Object> message(String sender, String content, Object timestamp) {
        Map<String, Object> message = new HashMap<>();
        message.put("sender", sender);
        message.put("content", content);
        // A number or ServerValue.TIMESTAMP; the tree replaces the latter with the write time.
        message.put("timestamp", timestamp);
        return message;
    }

    private static Map<String, Object> privateMessage(String sender, String content, Object timestamp) {
        Map<String, Object> message = message(sender, content, timestamp);
        // A read flag of false marks the message unread, the same shape SendToPlayerOid is shown
        // to store.
        message.put("read", false);
        return message;
    }

    private void sendToGroup(String gid, String content) {
        // data is itself a JSON string, so its quotes are escaped once for JSON and once for Java;
        // content must hold no quote or backslash. For example, g-player1 and hello give
        // {"gid":"g-player1","data":"{\"content\":\"hello\"}"}.
        wd.SendToGroup("{\"gid\":\"" + gid + "\",\"data\":\"{\\\"content\\\":\\\"" + content + "\\\"}\"}");
    }

    @Test
    public void signsInWithTheTokenFromTheTokenServer() throws Exception {
        signIn();
        assertEquals("login-" + id, WilddogAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void sendToGroupStoresSenderContentAndServerTime() throws Exception {
        signIn();
        // Taken before the send, so a timestamp set at write time can only be this value or later.
        long before = System.currentTimeMillis();
        sendToGroup("g-" + id, "hello");
        // The group path is unique to this test, so its first and only child is the message just
        // sent.
        Map<String, Object> stored = (Map<String, Object>) value("group_messages/g-" + id).values().iterator().next();
        assertEquals(id, stored.get("sender"));
        assertEquals("hello", stored.get("content"));
        assertTrue((Long) stored.get("timestamp") >= before);
    }

    @Test
    public void listenGroupPushesMessagesAndMembersUntilUnlisten() throws Exception {
        signIn();
        String gid = "{\"gid\":\"g-" + id + "\"}";
        // A friend's marker exists before ListenGroup, so the initial member list pushed below
        // should hold two entries: the friend and this player.
        ref("group_presence/g-" + id + "/friend").push().setValue(true);
        wd.ListenGroup(gid);
        assertNotNull(value("group_presence/g-" + id + "/" + id));
        JSONArray members = (JSONArray) pushed(Constant.TYPE_GROUPINITPRESENCE).get(0);
        assertEquals(2, members.size());
        ref("group_messages/g-" + id).push().setValue(message("friend", "hi", ServerValue.TIMESTAMP));
        // The pushed message uses capitalised keys Sender, Content and Group, unlike the lowercase
        // keys stored in the tree.
        JSONObject received = (JSONObject) pushed(Constant.TYPE_GROUPADDMESSAGE).get(0);
        assertEquals("friend", received.getString("Sender"));
        assertEquals("hi", received.getString("Content"));
        assertEquals("g-" + id, received.getString("Group"));

        wd.UnlistenGroup(gid);
        assertNull(value("group_presence/g-" + id + "/" + id));
        sendToGroup("g-" + id, "after");
        // After UnlistenGroup, the new "after" message must add no delivery, so the count stays at
        // the one from before.
        assertEquals(1, pushed(Constant.TYPE_GROUPADDMESSAGE).size());
    }

    @Test
    public void groupHistoryIsTheLastNumberAndNotPushedAgainByTheListener() throws Exception {
        signIn();
        for (int i = 1; i <= 3; i++) {
            // Timestamps 1000, 2000 and 3000; with number 2, the history should be m2 and m3, the
            // last two, and not m1.
            ref("group_messages/g-" + id).push().setValue(message("friend", "m" + i, 1000L * i));
        }
        wd.QueryGroupMessages("{\"gid\":\"g-" + id + "\",\"number\":2}");
        JSONArray history = (JSONArray) pushed(Constant.TYPE_GROUPINITMESSAGE).get(0);
        assertEquals(2, history.size());
        assertTrue(history.toString().contains("m3") && !history.toString().contains("m1"));

        wd.ListenGroup("{\"gid\":\"g-" + id + "\"}");
        // Messages already in the group when listening starts must not be pushed as new ones.
        assertEquals(0, pushed(Constant.TYPE_GROUPADDMESSAGE).size());
    }

    @Test
    public void systemMessagesArePushedWithTheirExtra() throws Exception {
        signIn();
        Map<String, Object> system = new HashMap<>();
        system.put("extra", JSON.parseObject("{\"reward\":5}"));
        system.put("timestamp", ServerValue.TIMESTAMP);
        ref("system_messages/" + id).push().setValue(system);
        JSONObject received = (JSONObject) pushed(Constant.TYPE_GROUPADDSYSTEMMESSAGE).get(0);
        assertEquals(5, received.getJSONObject("extra").getIntValue("reward"));
    }

    @Test
    public void groupPresenceMarksThisSessionAndPushesOtherSessions() throws Exception {
        signIn();
        Map<String, Object> markers = value("presence/" + id);
        // Sign-in alone should leave exactly one marker under presence/<id>, with its timestamp
        // resolved to a Long.
        assertEquals(1, markers.size());
        assertTrue(((Map) markers.values().iterator().next()).get("timestamp") instanceof Long);

        // A second session of the same player appears and then leaves, which should push one add
        // carrying the inGameId and one remove with online false.
        SyncReference other = ref("presence/" + id).push();
        other.setValue(JSON.parseObject("{\"timestamp\":1}"));
        other.setValue(null);
        assertEquals(id, ((JSONObject) pushed(Constant.TYPE_GROUPADDPRESENCE).get(0)).getString("inGameId"));
        assertEquals(false, ((JSONObject) pushed(Constant.TYPE_GROUPREMOVEPRESENCE).get(0)).getBoolean("online"));

        // the connection drops and comes back: the group marker is written again
        wd.ListenGroup("{\"gid\":\"g-" + id + "\"}");
        SyncReference.goOffline();
        WilddogSync.goOnline();
        assertNotNull(value("group_presence/g-" + id + "/" + id));
    }

    @Test
    public void groupQueuesCountAndPopNewestFirst() throws Exception {
        signIn();
        wd.ListenGroup("{\"gid\":\"g-" + id + "\"}");
        sendToGroup("g-" + id, "first");
        sendToGroup("g-" + id, "second");
        // A second session marker for this player, so the presence queue should hold one entry.
        ref("presence/" + id).push().setValue(JSON.parseObject("{\"timestamp\":1}"));

        // Two sends queue two messages; popMessage returns the newer one, "second". The count
        // afterwards is 1 even when asked with {} and no gid.
        assertEquals("{\"count\":2}", wd.GroupMessageCount("{\"gid\":\"g-" + id + "\"}"));
        // A popped entry is JSON whose data field is itself a JSON string, hence the double parse.
        assertEquals("second", JSON.parseObject(JSON.parseObject(GroupSDK.getInstance().popMessage()).getString("data")).getString("Content"));
        assertEquals("{\"count\":1}", wd.GroupMessageCount("{}"));
        assertEquals("{\"count\":1}", GroupSDK.getInstance().PresenceCount());
        assertEquals(id, JSON.parseObject(JSON.parseObject(GroupSDK.getInstance().PopPresence()).getString("data")).getString("inGameId"));
    }

    @Test
    public void groupSignOutDetachesGoesOfflineAndSignsOut() throws Exception {
        signIn();
        wd.ListenGroup("{\"gid\":\"g-" + id + "\"}");
        wd.GroupSignOut("{}");
        assertNull(value("presence/" + id));
        assertNull(value("group_presence/g-" + id));
        assertNull(WilddogAuth.getInstance().getCurrentUser());
        // Writes made after sign-out must reach no listener, so both delivery counts below stay at
        // 0.
        ref("group_messages/g-" + id).push().setValue(message("friend", "late", ServerValue.TIMESTAMP));
        ref("system_messages/" + id).push().setValue(JSON.parseObject("{\"extra\":{\"a\":1}}"));
        assertEquals(0, pushed(Constant.TYPE_GROUPADDMESSAGE).size());
        assertEquals(0, pushed(Constant.TYPE_GROUPADDSYSTEMMESSAGE).size());
    }

    @Test
    public void privateChatMarksThePlayerOnline() throws Exception {
        startPrivateChat();
        assertTrue(((Map) value("presence/o-" + id).values().iterator().next()).get("timestamp") instanceof Long);
    }

    @Test
    public void listenPlayerPushesPresenceUnreadAndHistoryUntilUnlisten() throws Exception {
        String me = startPrivateChat();
        SyncReference friendOnline = ref("presence/friend-" + id).push();
        // The friend is online with timestamp 7, this player has sent one message and has one
        // unread message from the friend. So listening should push one presence and one unread
        // message, and a history of 2.
        friendOnline.setValue(JSON.parseObject("{\"timestamp\":7}"));
        wd.SendToPlayerOid("{\"oid\":\"friend-" + id + "\",\"message\":\"sent\"}");
        ref("private_messages/" + me + "/friend-" + id).push().setValue(privateMessage("friend-" + id, "unread", ServerValue.TIMESTAMP));

        wd.ListenPlayer("{\"oid\":\"friend-" + id + "\"}");
        JSONObject online = (JSONObject) pushed(Constant.TYPE_PRIVATEADDPRESENCE).get(0);
        assertEquals("friend-" + id, online.getString("playerOid"));
        assertEquals(7, online.getJSONObject("appInfo").getIntValue("timestamp"));
        assertEquals("unread", ((JSONObject) pushed(Constant.TYPE_PRIVATEADDMESSAGE).get(0)).getString("content"));
        assertEquals(2, ((JSONArray) pushed(Constant.TYPE_PRIVATEINITMESSAGE).get(0)).size());
        // Removing the friend's marker should push a remove with online false.
        friendOnline.setValue(null);
        assertEquals(false, ((JSONObject) pushed(Constant.TYPE_PRIVATEREMOVEPRESENCE).get(0)).getBoolean("online"));

        wd.UnlistenPlayer("{\"oid\":\"friend-" + id + "\"}");
        ref("presence/friend-" + id).push().setValue(JSON.parseObject("{\"timestamp\":8}"));
        ref("private_messages/" + me + "/friend-" + id).push().setValue(privateMessage("friend-" + id, "late", 1L));
        // After UnlistenPlayer, neither the new presence nor the new message adds a delivery, so
        // both counts stay at 1.
        assertEquals(1, pushed(Constant.TYPE_PRIVATEADDPRESENCE).size());
        assertEquals(1, pushed(Constant.TYPE_PRIVATEADDMESSAGE).size());
    }

    @Test
    public void privateHistoryIsTheNewestTenNewestFirstFromBothDirections() throws Exception {
        String me = startPrivateChat();
        // Even i go from me to friend, odd i from friend to me. Timestamps are 30 days times (11 -
        // i), so m0 is the newest, at 330 days, and m11 the oldest, at 0.
        long day = 24L * 3600 * 1000;
        for (int i = 0; i < 12; i++) {
            // 30 days apart, more than an int of milliseconds
            String path = i % 2 == 0 ? "private_messages/friend/" + me : "private_messages/" + me + "/friend";
            ref(path).push().setValue(privateMessage(i % 2 == 0 ? me : "friend", "m" + i, 30 * day * (11 - i)));
        }
        wd.ListenPlayer("{\"oid\":\"friend\"}");
        JSONArray history = (JSONArray) pushed(Constant.TYPE_PRIVATEINITMESSAGE).get(0);
        // Only the ten newest, m0 to m9, newest first, mixing both directions; m1 has an odd i, so
        // its sender is friend.
        assertEquals(10, history.size());
        for (int i = 0; i < 10; i++) {
            assertEquals("m" + i, history.getJSONObject(i).getString("content"));
        }
        assertEquals("friend", history.getJSONObject(1).getString("sender"));

        // with a player never written to, and with one who never answered
        ref("private_messages/" + me + "/stranger").push().setValue(privateMessage("stranger", "first", 1L));
        wd.ListenPlayer("{\"oid\":\"stranger\"}");
        // Histories collect in push order, so get(1) and get(2) belong to the second and third
        // ListenPlayer calls.
        assertEquals("first", ((JSONArray) pushed(Constant.TYPE_PRIVATEINITMESSAGE).get(1)).getJSONObject(0).getString("content"));
        wd.SendToPlayerOid("{\"oid\":\"silent\",\"message\":\"anyone?\"}");
        wd.ListenPlayer("{\"oid\":\"silent\"}");
        assertEquals("anyone?", ((JSONArray) pushed(Constant.TYPE_PRIVATEINITMESSAGE).get(2)).getJSONObject(0).getString("content"));
    }

    @Test
    public void sendToPlayerStoresAnUnreadMessageUnderTheRecipient() throws Exception {
        startPrivateChat();
        wd.SendToPlayerOid("{\"oid\":\"friend\",\"message\":\"psst\"}");
        // Stored under the recipient first and then the sender's oid:
        // private_messages/friend/o-<id>.
        Map<String, Object> stored = (Map<String, Object>) value("private_messages/friend/o-" + id).values().iterator().next();
        assertEquals("o-" + id, stored.get("sender"));
        assertEquals("psst", stored.get("content"));
        assertEquals(false, stored.get("read"));
        assertTrue(stored.get("timestamp") instanceof Long);
    }

    @Test
    public void privateQueuesCountAndPopNewestFirst() throws Exception {
        String me = startPrivateChat();
        wd.ListenPlayer("{\"oid\":\"friend-" + id + "\"}");
        ref("private_messages/" + me + "/friend-" + id).push().setValue(privateMessage("friend-" + id, "one", 1L));
        ref("private_messages/" + me + "/friend-" + id).push().setValue(privateMessage("friend-" + id, "two", 2L));
        ref("presence/friend-" + id).push().setValue(JSON.parseObject("{\"timestamp\":1}"));

        ChatSDK chat = ChatSDK.getInstance();
        // Messages at timestamps 1 and 2 give a count of 2, and the newest, "two", pops first; the
        // friend's one marker gives one queued presence.
        assertEquals("{\"count\":2}", chat.MessageCount());
        assertEquals("two", JSON.parseObject(JSON.parseObject(chat.PopMessage()).getString("data")).getString("content"));
        assertEquals("{\"count\":1}", chat.PresenceCount());
        assertEquals("friend-" + id, JSON.parseObject(JSON.parseObject(chat.PopPresence()).getString("data")).getString("playerOid"));
    }

    @Test
    public void privateSignOutDetachesGoesOfflineAndSignsOut() throws Exception {
        String me = startPrivateChat();
        wd.ListenPlayer("{\"oid\":\"friend-" + id + "\"}");
        wd.SignOutPlayer("{}");
        // Sign-out should remove the player's presence entry and end the session, and a later
        // message to this player pushes nothing.
        assertNull(value("presence/" + me));
        assertNull(WilddogAuth.getInstance().getCurrentUser());
        ref("private_messages/" + me + "/friend-" + id).push().setValue(privateMessage("friend-" + id, "late", 1L));
        assertEquals(0, pushed(Constant.TYPE_PRIVATEADDMESSAGE).size());
    }

    @Test
    public void harmlessMistakesChangeNothing() throws Exception {
        // awaitToken only: the user is signed in but _InitializeListeners has not run, and
        // GroupSignOut must leave that user signed in.
        awaitToken();
        wd.GroupSignOut("{}");
        assertEquals("login-" + id, WilddogAuth.getInstance().getCurrentUser().getUid());

        // an error page from the token server is no token, and crashes nothing
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions on any thread are collected instead of failing the run; the previous
        // handler is put back after 300 ms.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        new WD(Robolectric.buildActivity(Activity.class).setup().get()).init("login-" + id, url() + "/missing");
        WD refused = new WD(Robolectric.buildActivity(Activity.class).setup().get());
        // An empty login name should give no user, so _InitializeListeners below answers "false".
        refused.init("", url());
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(0, crashes.size());
        assertEquals("false", refused._InitializeListeners("{\"inGameId\":\"nobody\"}"));

        assertEquals("true", wd._InitializeListeners("{\"inGameId\":\"" + id + "\"}"));
        // A query with no number, a query with no gid, and an unlisten of a group never listened
        // to must push no history and queue nothing.
        wd.QueryGroupMessages("{\"gid\":\"g-" + id + "\"}");
        wd.QueryGroupMessages("{\"number\":3}");
        wd.UnlistenGroup("{\"gid\":\"never\"}");
        wd.InitializeListenersPlayer("{\"oid\":\"o-" + id + "\"}");
        wd.UnlistenPlayer("{\"oid\":\"never\"}");
        // Empty queues pop null, not an empty JSON string.
        assertEquals(0, pushed(Constant.TYPE_GROUPINITMESSAGE).size());
        assertNull(GroupSDK.getInstance().popMessage());
        assertNull(GroupSDK.getInstance().PopPresence());
        assertNull(ChatSDK.getInstance().PopMessage());
        assertNull(ChatSDK.getInstance().PopPresence());
    }
}
