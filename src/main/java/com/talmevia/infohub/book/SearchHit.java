package com.talmevia.infohub.book;

/**
 * Ein Treffer der globalen Suche. Trägt den Anzeige-Pfad im Buch und ein kompaktes {@code target}-Token
 * (z. B. "rule:kat:regel", "news:id", "team").
 */
public record SearchHit(String type, String title, String snippet, String path, String target) {}
