/*
 * Holds one FAQ entry: question, answer, command list and a related label and target.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record FaqEntryView(String id, String question, String answer, List<String> commands,
                           String relatedLabel, String relatedTarget) {}
