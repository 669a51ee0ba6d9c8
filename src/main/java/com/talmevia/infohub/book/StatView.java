/*
 * Carries one statistic as a key, a value and a sub-line.
 */
package com.talmevia.infohub.book;

public record StatView(String key, String value, String sub) {}
