/*
 * Stand-in for the Wilddog sign-in service and its SDK, which can't be had here. A non-empty
 * custom token signs in, the user's uid taken from it; an empty one is refused.
 */
package com.wilddog.wilddogauth;

import com.wilddog.wilddogauth.core.Task;
import com.wilddog.wilddogauth.core.result.AuthResult;
import com.wilddog.wilddogauth.model.WilddogUser;

public class WilddogAuth {
    private static final WilddogAuth instance = new WilddogAuth();
    private volatile WilddogUser currentUser;

    public static WilddogAuth getInstance() {
        return instance;
    }

    /** The token server's custom tokens read "custom:<login token>"; the uid is what follows. */
    public Task<AuthResult> signInWithCustomToken(String customToken) {
        if (customToken == null || customToken.isEmpty()) {
            return new Task<>(false);
        }
        currentUser = new WilddogUser(customToken.substring(customToken.indexOf(':') + 1));
        return new Task<>(true);
    }

    public WilddogUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
