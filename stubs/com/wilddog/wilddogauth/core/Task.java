/* Stand-in for the Wilddog auth SDK's task (see WilddogAuth): already done when it is handed out. */
package com.wilddog.wilddogauth.core;

import com.wilddog.wilddogauth.core.listener.OnCompleteListener;

public class Task<T> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
    }
}
