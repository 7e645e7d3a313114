/* Stand-in for the Wilddog SDK's server values (see WilddogSync). */
package com.wilddog.client;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Replaced by the time of the write, in ms, when it is stored. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
