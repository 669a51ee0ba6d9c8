/*
 * Carries one news item's text, type, timestamps, pinned and unread flags, and an optional link.
 */
package com.talmevia.infohub.book;

public record NewsView(String id, String title, String text, String type, long dateMillis,
                       long expiresAtMillis, boolean pinned, boolean unread,
                       String linkLabel, String linkTarget) {}
