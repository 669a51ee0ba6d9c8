package com.talmevia.infohub.book;

/** Link view shown in the book. */
public record BookLinkView(
	String id,
	String label,
	String command,
	String iconItem
) {
}
