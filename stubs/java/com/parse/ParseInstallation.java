// Stand-in for the push service's installation record (the service is not available): values are
// kept in memory, and saveEventually writes them to the log (tag "ParseInstallation") instead of
// sending them.
package com.parse;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParseInstallation {

    private static final ParseInstallation currentInstallation = new ParseInstallation();

    private final Map<String, Object> values = new LinkedHashMap<>();

    public static ParseInstallation getCurrentInstallation() {
        return currentInstallation;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized void saveEventually() {
        Log.i("ParseInstallation", "saveEventually " + values);
    }
}
