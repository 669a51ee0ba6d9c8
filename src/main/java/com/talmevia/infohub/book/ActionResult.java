package com.talmevia.infohub.book;

import java.util.Map;

/**
 * Outcome of a book action. A non-null {@code openTarget} names what the
 * caller should open next.
 */
public record ActionResult(boolean ok, String messageKey, Map<String, String> args, String openTarget) {
}
