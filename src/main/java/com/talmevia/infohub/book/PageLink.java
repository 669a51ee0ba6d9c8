package com.talmevia.infohub.book;

/** Eine eigene (custom) Seite — Link im Hauptmenü. */
public record PageLink(String id, String title) {}
