/*
 * Holds one rule category with its rules, icon item and a changed flag.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record RuleCategoryView(String id, String name, String description, String iconItem,
                               List<RuleView> rules, boolean changed) {}
