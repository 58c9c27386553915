// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig), not
// served. No config server can be had: fetchAndActivate reads the values from a properties file
// (UTF-8) that stubs/ ships as the class-path resource stubs/remote_config.properties, or from the
// file the system property "stubs.remoteconfig.file" names. Keys that file lacks fall back to the
// defaults set, then to "", false and 0. The tasks are play-services-tasks' own, so listeners run
// on the main looper as with the real library.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final String CONFIG_RESOURCE = "stubs/remote_config.properties";
    private static final String CONFIG_FILE_PROPERTY = "stubs.remoteconfig.file";
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            this.settings = settings;
        }
        return Tasks.forResult(null);
    }

    /** The values are kept as their text, as the real library keeps them. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        synchronized (this) {
            this.defaults.clear();
            for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Reads the config file and makes its values the active ones. The task's result is true when the
     * active values changed; the task fails when the file can't be read.
     */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched;
        try {
            fetched = readConfig();
        } catch (IOException e) {
            Log.w(TAG, "fetch failed", e);
            return Tasks.forException(e);
        }
        synchronized (this) {
            boolean changed = !fetched.equals(active);
            active = fetched;
            return Tasks.forResult(changed);
        }
    }

    /** The values of the config file: the one the system property names, else the shipped resource. */
    private static Map<String, String> readConfig() throws IOException {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        InputStream in = path != null && !path.isEmpty() ? new FileInputStream(path)
                : FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE);
        if (in == null) {
            throw new IOException("no " + CONFIG_RESOURCE + " on the class path");
        }
        Properties properties = new Properties();
        try {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        return values;
    }

    private synchronized String value(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.get(key);
    }

    public String getString(String key) {
        String value = value(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        if (value != null) {
            if (TRUE_REGEX.matcher(value).matches()) {
                return true;
            }
            if (!FALSE_REGEX.matcher(value).matches()) {
                Log.w(TAG, "value of " + key + " is not a boolean: " + value);
            }
        }
        return false;
    }

    public long getLong(String key) {
        String value = value(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "value of " + key + " is not a long: " + value);
            }
        }
        return 0L;
    }
}
