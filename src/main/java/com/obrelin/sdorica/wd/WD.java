/*
 * Entry point that Unity calls with JSON strings. It stores the login token and server URL,
 * fetches a Wilddog custom token over HTTP and signs in with it. Each request it receives is
 * forwarded to the GroupSDK or ChatSDK singleton. The constructor publishes the instance as
 * currentInstance so that GroupSDK can ask for a new token. setObjectName should come before
 * anything that pushes to Unity. Sign-in finishes asynchronously, and _InitializeListeners reports
 * whether it has succeeded so far.
 */
package com.obrelin.sdorica.wd;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.obrelin.sdorica.util.LogUtil;
import com.unity3d.player.UnityPlayer;
import com.wilddog.client.SyncReference;
import com.wilddog.client.WilddogSync;
import com.wilddog.wilddogauth.WilddogAuth;
import com.wilddog.wilddogauth.core.Task;
import com.wilddog.wilddogauth.core.listener.OnCompleteListener;
import com.wilddog.wilddogauth.core.result.AuthResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WD {
    private static final String TAG = "WD";

    private static final String TYPE_METHOD = "method";
    /**
     * Unity method name used by sendChatMsgToGame; the SDK classes push through
     * Constant.UNITY_METHOD_NAME instead.
     */
    private static final String METHOD_RECEIVE = "onMessageReceived";

    private Activity mActivity;

    private String objectName;

    /**
     * Becomes true only when startAuth's callback sees a successful sign-in, and false when it
     * fails.
     */
    private boolean inited = false;
    private String urlToken = "";
    private String longyuanToken = "";
    private String WDAuthToken = "";
    private String inGameId = "";

    private SyncReference mRef;

    /**
     * Points to the most recently constructed WD. GroupSDK.sendToGroup calls getWDToken on it when
     * the token has expired.
     */
    public static WD currentInstance;

    public WD(Activity activity){
        mActivity = activity;
        inited = false;
        currentInstance = this;
    }

    /**
     * Both SDK singletons get the same target, so all pushes go to one Unity object.
     */
    public void setObjectName(String messageObjectName) {
        objectName = messageObjectName;
        GroupSDK.getInstance().initObjectName(objectName);
        ChatSDK.getInstance().initObjectName(objectName);
    }


    /**
     * Only stores the values and starts the asynchronous token fetch, so sign-in has not finished
     * when this returns.
     */
    public void init(String loginToken, String url) {
        LogUtil.e(TAG, "longyuanToken received");
        longyuanToken = loginToken;
        urlToken = url;
        getWDToken();
    }

    private void sendChatMsgToGame(String message) {
        UnityPlayer.UnitySendMessage(objectName,
                METHOD_RECEIVE, message);
    }

    /**
     * initGroup runs whether or not sign-in has finished. The returned "false" also starts another
     * token fetch through isInited.
     */
    public String _InitializeListeners(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        GroupSDK.getInstance().initGroup(jsonObject.getString("inGameId"));
        return "" + isInited();
    }

    /**
     * Expects the group id at the top level under "gid" and the message as a JSON string under
     * "data" holding "content". gid stays "" when absent.
     */
    public void SendToGroup(String data)
    {
        String gid = "";
        JSONObject jsonObject = JSON.parseObject(data);
        JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
        if (jsonObject.containsKey("gid")) {
            gid = jsonObject.getString("gid");
        }
        GroupSDK.getInstance().sendToGroup(gid, dataObject.getString("content"));
    }

    /**
     * Reads "gid" and "number" with org.json. A missing key throws, which is printed, and no query
     * is made.
     */
    public void QueryGroupMessages(String jsonObject)
    {
        try {
            org.json.JSONObject jsonObjectUnity = new org.json.JSONObject(jsonObject);
            String gid = jsonObjectUnity.getString("gid");
            int number = jsonObjectUnity.getInt("number");
            final GroupSDK.Action queryGroupMessagesActions = new GroupSDK.Action() {
                public void Do() {
                    Log.e(TAG, "QueryGroupMessages end..");
                }
            };
            GroupSDK.getInstance().QueryInitGroupMessages(gid, number, queryGroupMessagesActions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void ListenGroup(String data) {
        String gid = "";
        JSONObject jsonObject = JSON.parseObject(data);
        JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
        if (jsonObject.containsKey("gid")) {
            gid = jsonObject.getString("gid");
        }
        GroupSDK.getInstance().listenGroup(gid);
    }

    public void UnlistenGroup(String data) {
        String gid = "";
        JSONObject jsonObject = JSON.parseObject(data);
        JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
        if (jsonObject.containsKey("gid")) {
            gid = jsonObject.getString("gid");
        }
        GroupSDK.getInstance().unlistenGroup(gid);
    }

    /**
     * The count covers every listened group, since GroupSDK keeps a single shared message queue.
     */
    public String GroupMessageCount(String data)
    {
        JSONObject jsonObject = JSON.parseObject(data);
        JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
        String gid = "";
        if (jsonObject.containsKey("gid")) {
            gid = jsonObject.getString("gid");
        }
        return GroupSDK.getInstance().messageCount();
    }

    public void GroupSignOut(String data)
    {
        GroupSDK.getInstance().signOut();
    }

    /**
     * Takes the player id from the top-level "oid" key, with "" as the default, and hands it to
     * ChatSDK.
     */
    public void InitializeListenersPlayer(String data)
    {
        String oid = "";
        JSONObject jsonObject = JSON.parseObject(data);
        JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
        if (jsonObject.containsKey("oid")) {
            oid = jsonObject.getString("oid");
        }
        ChatSDK.getInstance().initChat(oid);
    }

    public void ListenPlayer(String data)
    {
        String oid = "";
        JSONObject jsonObject = JSON.parseObject(data);
        JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
        if (jsonObject.containsKey("oid")) {
            oid = jsonObject.getString("oid");
        }
        ChatSDK.getInstance().ListenPlayer(oid);
    }

    public void UnlistenPlayer(String data)
    {
        String oid = "";
        JSONObject jsonObject = JSON.parseObject(data);
        JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
        if (jsonObject.containsKey("oid")) {
            oid = jsonObject.getString("oid");
        }
        ChatSDK.getInstance().UnlistenPlayer(oid);
    }

    public void SendToPlayerOid(String data) {
        String oid = "";
        JSONObject jsonObject = JSON.parseObject(data);
        JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
        if (jsonObject.containsKey("oid")) {
            oid = jsonObject.getString("oid");
        }
        // The message text is read from the top-level "message" key, not from inside "data".
        ChatSDK.getInstance().SendToPlayerOid(oid, jsonObject.getString("message"));
    }


    public void SignOutPlayer(String data)
    {
        ChatSDK.getInstance().signOut();
    }

    /**
     * The login token travels in the query string, and only the base URL is logged. The request is
     * asynchronous, and a network failure ends silently with sign-in state unchanged.
     */
    public void getWDToken()
    {
        String url = urlToken + "/wilddog/customToken?token=" + longyuanToken;
        LogUtil.e(TAG, "url=" + urlToken + "/wilddog/customToken");
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                LogUtil.e(TAG, "onResponse=" + response.code());
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(jsonData);
                } catch (JSONException e) {
                    // A body that isn't JSON, such as an error page, fails like an empty one.
                }
                // errno is a field in the body, not the HTTP status. A missing field or an
                // unparsable body gives 0, so sign-in is skipped.
                int ret = jsonObject == null ? 0 : jsonObject.getIntValue("errno");
                if (ret == 200) {
                    // getString returns the text of "data" whether it is a nested object or a
                    // string holding JSON, so parsing it again works for both. For example,
                    // {"errno":200,"data":{"custom_token":"t"}} leads to startAuth("t").
                    JSONObject dataObject = JSON.parseObject(jsonObject.getString("data"));
                    WDAuthToken = dataObject.getString("custom_token");
                    startAuth(WDAuthToken);
                }
            }
        });
    }

    /**
     * Checking has a side effect: while not signed in, each call starts another token fetch.
     */
    private boolean isInited()
    {
        LogUtil.e(TAG, "isInited=" + inited);
        if (inited) {
            return true;
        } else {
            getWDToken();
            return false;
        }
    }

    private void startAuth(String customToken) {
        LogUtil.e(TAG, "startAuth");
        final WilddogAuth auth = WilddogAuth.getInstance();
        Task<AuthResult> task = auth.signInWithCustomToken(customToken);
        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // On success, mRef is set to the root reference; on failure, inited is cleared so
                // the next isInited call fetches a new token.
                if (task.isSuccessful()) {
                    inited = true;
                    mRef = WilddogSync.getInstance().getReference();
                } else {
                    inited = false;
                }
                LogUtil.e(TAG, "inited=" + inited);
            }
        });
    }
}
