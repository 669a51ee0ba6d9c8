/*
 * Bundles rule categories with acknowledgement state: whether it is required, whether it is done,
 * when it was done, and whether rules changed since.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record RulesView(boolean ackRequired, boolean acknowledged, long ackAtMillis,
                        boolean changedSinceAck, List<RuleCategoryView> categories) {}
