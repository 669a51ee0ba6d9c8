// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.util.ArrayList;
import java.util.List;

/** A chat/UI text: raw text or a translation key, with styling and child messages. */
public class Message {

    private final String text;
    private final String translationKey;
    private String color;
    private boolean bold;
    private boolean italic;
    private boolean monospace;
    private String link;
    private final List<Message> children = new ArrayList<>();

    private Message(String text, String translationKey) {
        this.text = text;
        this.translationKey = translationKey;
    }

    public static Message raw(String text) {
        return new Message(text == null ? "" : text, null);
    }

    public static Message translation(String key) {
        return new Message(null, key);
    }

    public static Message join(Message... parts) {
        Message m = raw("");
        for (Message p : parts) {
            m.insert(p);
        }
        return m;
    }

    public Message color(String hex) {
        this.color = hex;
        return this;
    }

    public Message insert(Message child) {
        children.add(child);
        return this;
    }

    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Message italic(boolean italic) {
        this.italic = italic;
        return this;
    }

    public Message monospace(boolean monospace) {
        this.monospace = monospace;
        return this;
    }

    public Message link(String url) {
        this.link = url;
        return this;
    }

    private String ownText(String language) {
        if (translationKey == null) {
            return text;
        }
        I18nModule i18n = I18nModule.get();
        String s = i18n == null ? null : i18n.getMessage(language, translationKey);
        return s != null ? s : translationKey;
    }

    /** The plain text, translations resolved in the given language. */
    public String toPlain(String language) {
        StringBuilder sb = new StringBuilder(ownText(language));
        for (Message c : children) {
            sb.append(c.toPlain(language));
        }
        return sb.toString();
    }

    /** The text with its styling marked: {#rrggbb}, {b}, {i}, {mono}, {link:url}. */
    public String describe(String language) {
        StringBuilder sb = new StringBuilder();
        String own = ownText(language);
        if (!own.isEmpty() || color != null) {
            if (color != null) sb.append('{').append(color).append('}');
            if (bold) sb.append("{b}");
            if (italic) sb.append("{i}");
            if (monospace) sb.append("{mono}");
            if (link != null) sb.append("{link:").append(link).append('}');
            sb.append(own);
        }
        for (Message c : children) {
            sb.append(c.describe(language));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toPlain("en-US");
    }
}
