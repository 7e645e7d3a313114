/* Stand-in for the Wilddog auth SDK's listener (see WilddogAuth). */
package com.wilddog.wilddogauth.core.listener;

import com.wilddog.wilddogauth.core.Task;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
