/*
 * Immutable value holding one FAQ category's id, display name and entries.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record FaqCategoryView(String id, String name, List<FaqEntryView> entries) {}
