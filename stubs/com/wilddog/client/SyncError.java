/* Stand-in for the Wilddog SDK's error (see WilddogSync). The in-memory tree never fails. */
package com.wilddog.client;

public class SyncError {
    private final int errCode;

    public SyncError(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
