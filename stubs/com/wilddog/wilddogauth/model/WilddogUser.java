/* Stand-in for the Wilddog auth SDK's signed-in user (see WilddogAuth). */
package com.wilddog.wilddogauth.model;

public class WilddogUser {
    private final String uid;

    public WilddogUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
