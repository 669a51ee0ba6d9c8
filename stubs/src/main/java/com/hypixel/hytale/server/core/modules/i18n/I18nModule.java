// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.modules.i18n;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's translations: "key = text" lines of Server/Languages/<lang>/server.lang found on the
 * class path (the stand-in server ships its own command descriptions there).
 */
public class I18nModule {

    private static final I18nModule INSTANCE = new I18nModule();

    private final Map<String, Map<String, String>> languages = new ConcurrentHashMap<>();

    public static I18nModule get() {
        return INSTANCE;
    }

    public String getMessage(String language, String key) {
        return languages.computeIfAbsent(language == null ? "en-US" : language, I18nModule::read).get(key);
    }

    private static Map<String, String> read(String language) {
        Map<String, String> out = new ConcurrentHashMap<>();
        try (InputStream in = I18nModule.class.getClassLoader()
                .getResourceAsStream("Server/Languages/" + language + "/server.lang")) {
            if (in == null) return out;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    out.put("server." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (Exception ignored) {
            // an unreadable file holds nothing
        }
        return out;
    }
}
