/*
 * Loads one Settings object from settings.json in the given folder when initialize() runs, and
 * writes it back on save(). Callers read and change fields of Data directly, then call save() to
 * keep them. initialize() must run before getInstance(), which returns null until then, and before
 * VK.initialize(), which reads the token from Data. A missing file, or one that fails to parse,
 * yields default Settings, so there is always a usable object.
 */
package com.elrorex.minivk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * Settings kept as JSON in a file of the folder given to initialize(). Server addresses default to
 * the real servers; a run may point them elsewhere.
 */
public class AppPreferences {
    /**
     * Unknown keys are ignored, so a file with extra fields still loads instead of falling back to
     * defaults.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Settings {
        public String apiToken;
        public String id;

        public String apiUrl = "https://api.vk.com/method/";
        public String authUrl = "https://oauth.vk.com/token";
        public String audioRelayUrl = "http://203.0.113.10/audiorelay.php";
        /** An account for direct sign-in on the music page's first visit; none by default. */
        public String audioLogin;
        public String audioPassword;
    }

    private static final String FILE_NAME = "settings.json";
    private static AppPreferences instance;

    public Settings Data;
    private File file;

    public static void initialize(String folder) {
        instance = new AppPreferences();
        // The name is appended without a separator, so the folder must end with one: "dir/" gives
        // "dir/settings.json".
        instance.file = new File(folder + FILE_NAME);

        try {
            instance.Data = instance.file.exists() ? new ObjectMapper().readValue(instance.file, Settings.class) : new Settings();
        } catch (IOException e) {
            instance.Data = new Settings();
        }
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Write errors are only printed, and the in-memory Data keeps its changes either way.
     */
    public void save() {
        try {
            new ObjectMapper().writeValue(file, Data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
