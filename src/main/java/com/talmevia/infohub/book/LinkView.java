/*
 * Carries one link's id, display label and URL as an immutable value.
 */
package com.talmevia.infohub.book;

public record LinkView(String id, String label, String url) {}
