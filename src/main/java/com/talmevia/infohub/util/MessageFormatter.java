package com.talmevia.infohub.util;

import com.hypixel.hytale.server.core.Message;

/**
 * Builds chat messages from text with {@code &}-colour markup (join lines, command replies).
 * The markup itself is parsed by {@link ColorCodeParser}.
 */
public final class MessageFormatter {

    private static final String DEFAULT_COLOR = "#FFFFFF";
    private static final String SUCCESS_COLOR = "#55FF55";
    private static final String ERROR_COLOR = "#FF5555";

    private MessageFormatter() {
    }

    /** Text with colour codes, white where no code applies. */
    public static Message format(String text) {
        return ColorCodeParser.parse(text, DEFAULT_COLOR);
    }

    /** A success reply: green unless the text sets its own colours. */
    public static Message success(String text) {
        return ColorCodeParser.parse(text, SUCCESS_COLOR);
    }

    /** An error reply: red unless the text sets its own colours. */
    public static Message error(String text) {
        return ColorCodeParser.parse(text, ERROR_COLOR);
    }
}
