package com.talmevia.infohub.book;

import java.util.List;
import java.util.Map;

/**
 * Ergebnis der globalen Suche. {@code query} = bereinigte Anfrage; {@code counts} = Trefferzahl je
 * Art in der Reihenfolge rule, faq, command, news, page, team.
 */
public record SearchView(String query, List<SearchHit> hits, Map<String, Integer> counts) {}
