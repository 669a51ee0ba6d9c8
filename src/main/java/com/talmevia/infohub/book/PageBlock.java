package com.talmevia.infohub.book;

/** Eine Inhalts-Zeile einer Seite. */
public record PageBlock(String kind, String text, String color, String title, String subtitle) {}
