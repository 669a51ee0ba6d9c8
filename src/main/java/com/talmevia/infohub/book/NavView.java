package com.talmevia.infohub.book;

import java.util.List;

/**
 * Daten für das Hauptmenü des Buchs. {@code sections} = sichtbare Reiter-IDs.
 */
public record NavView(List<String> sections, int unreadNews, int ruleCount, int faqCount, int commandCount,
                      int teamOnline, int teamTotal, boolean rulesDue, List<PageLink> pages) {}
