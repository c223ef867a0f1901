// Stand-in for Firebase Remote Config (no Firebase backend here): nothing is fetched, it answers
// with the defaults the app ships, read from the XML resource given to setDefaultsAsync
// (<defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>) through the
// application's Resources.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> values = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Accepted and ignored: nothing is fetched. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Merges into the values of earlier calls, whereas Firebase replaces all previous defaults; an
     * XML parse error gives a failed Task here, whereas Firebase only logs it.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser =
                     ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        // An entry without a value is stored as an empty string, whereas Firebase
                        // skips such an entry.
                        values.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return getString(key).matches("(?i)1|true|t|yes|y|on");
    }
}
