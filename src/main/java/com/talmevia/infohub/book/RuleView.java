/*
 * Carries one numbered rule with its severity, consequence and a changed flag.
 */
package com.talmevia.infohub.book;

public record RuleView(String id, int number, String title, String text,
                       String severity, String consequence, boolean changed) {}
