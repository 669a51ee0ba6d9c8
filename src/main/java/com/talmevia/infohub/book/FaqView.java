/*
 * Wraps a list of FAQ category views as one value.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record FaqView(List<FaqCategoryView> categories) {}
