// Stand-in for Xposed's XSharedPreferences, which no registry serves: only the members that
// LauncherActivity.saveMode calls. It reads a package's shared_prefs/<name>.xml under the data
// directory and answers the string values stored there.
package de.robv.android.xposed;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class XSharedPreferences {
    private final File file;
    private Map<String, String> strings = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        file = new File(Environment.getDataDirectory(),
                "data/" + packageName + "/shared_prefs/" + prefFileName + ".xml");
    }

    public boolean makeWorldReadable() {
        return file.exists() && file.setReadable(true, false);
    }

    public void reload() {
        Map<String, String> read = new HashMap<>();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                // Only <string> entries are kept and read errors leave an empty map, unlike
                // Xposed's class, which also reads other value types.
                if (e == XmlPullParser.START_TAG && "string".equals(p.getName())) {
                    read.put(p.getAttributeValue(null, "name"), p.nextText());
                }
            }
        } catch (Exception ignored) { }
        strings = read;
    }

    public String getString(String key, String defValue) {
        String v = strings.get(key);
        return v != null ? v : defValue;
    }
}
