/*
 * Holds call names for group and private chat, the Unity callback method name, and numeric event
 * codes. sendMsg places the event code in each payload's "type" field so the Unity side can tell
 * events apart. ChatSDK uses UNITY_METHOD_NAME and the four TYPE_PRIVATE codes.
 */
package com.obrelin.sdorica.wd;

public class Constant {

    //群组
    public static final String GROUPINIT = "_InitializeListeners";
    /**
     * Names of group-chat calls, each prefixed with its interface name.
     */
    public static final String GROUPLISTENER = "IGroupChatClient.ListenGroup";
    public static final String GROUPUNLISTENER = "IGroupChatClient.UnlistenGroup";
    public static final String GROUPMESSAGECOUNT = "IGroupChatClient.MessageCount";
    public static final String GROUPPOPMESSAGE = "IGroupChatClient.PopMessage";
    public static final String GROUPQUERYMESSAGES = "IGroupChatClient.QueryGroupMessages";
    public static final String GROUPSIGNOUT = "IGroupChatClient.SignOut";
    public static final String GROUPSENDTOGROUP = "IGroupChatClient.SendToGroup";
    public static final String GROUPPRESENCECOUNT = "IGroupChatClient.PresenceCount";
    public static final String GROUPPRESENCEPOP = "IGroupChatClient.PopPresence";
    public static final String GROUPQUERYPRESENCE = "IGroupChatClient.QueryGroupPresence";
    public static final String GROUPQUERYPRESENCEIS = "IGroupChatClient.QueryPresence";



    //单独聊天
    public static final String CHATINIT = "IChatClient.InitializeListeners";
    /**
     * Private-chat call names that match ChatSDK's public methods, such as MessageCount,
     * PopMessage, ListenPlayer and SendToPlayerOid.
     */
    public static final String CHATMESSAGECOUNT = "IChatClient.MessageCount";
    public static final String CHATPOPMESSAGE = "IChatClient.PopMessage";
    public static final String CHATPRESENCECOUNT = "IChatClient.PresenceCount";
    public static final String CHATPOPPRESENCE = "IChatClient.PopPresence";
    public static final String CHATQUERYMESSAGE = "IChatClient.QueryPrivateMessages";
    public static final String CHATSTARTLISTENER = "IChatClient.ListenPlayer";
    public static final String CHATSTOPLISTENER = "IChatClient.UnlistenPlayer";
    public static final String CHATSENDMESSAGE = "IChatClient.SendToPlayerOid";
    public static final String CHATSIGNOUT = "IChatClient.SignOut";


    /**
     * The method called on the Unity object named by ChatSDK.objectName for every sendMsg payload.
     */
    public static String UNITY_METHOD_NAME = "onMessageReceived";


    //消息type
    public static int TYPE_GROUPINITMESSAGE = 10001;
    /**
     * Codes run in sequence from 10001: group events first, then private events from 10007. A new
     * event needs a value not already used.
     */
    public static int TYPE_GROUPADDMESSAGE = 10002;
    public static int TYPE_GROUPADDSYSTEMMESSAGE = 10003;
    public static int TYPE_GROUPINITPRESENCE = 10004;
    public static int TYPE_GROUPADDPRESENCE = 10005;
    public static int TYPE_GROUPREMOVEPRESENCE = 10006;


    /**
     * 10007 carries the history array, 10008 a new unread message, and 10009/10010 a presence
     * entry appearing or disappearing.
     */
    public static int TYPE_PRIVATEINITMESSAGE = 10007;
    public static int TYPE_PRIVATEADDMESSAGE = 10008;
    public static int TYPE_PRIVATEADDPRESENCE = 10009;
    public static int TYPE_PRIVATEREMOVEPRESENCE = 10010;



}
