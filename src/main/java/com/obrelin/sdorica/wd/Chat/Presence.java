package com.obrelin.sdorica.wd.Chat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Presence extends IPresence {

    public Presence() {
    }

    public Presence(String oid, boolean online, Map appInfo) {
        this.setPlayerOid(oid);
        this.setOnline(online);
        // A null appInfo leaves the field null, not empty. The copy is shallow, so the values stay
        // shared with the caller's map.
        if (appInfo != null) {
            // copy the given info so later changes to the caller's map don't leak in
            this.appInfo = new HashMap();
            Iterator keyIterator = appInfo.keySet().iterator();

            while(keyIterator.hasNext()) {
                Object key = keyIterator.next();
                this.appInfo.put(key, appInfo.get(key));
            }
        }

    }
}
