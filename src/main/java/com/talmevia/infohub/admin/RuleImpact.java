package com.talmevia.infohub.admin;

import java.util.List;

/**
 * What a rules change means for players' acknowledgements: the rule keys that changed, were added
 * or were removed, plus whether acknowledgement is required and the change is a correction only.
 */
public record RuleImpact(
    boolean ackRequired,
    boolean correctionOnly,
    List<String> changed,
    List<String> added,
    List<String> removed) {

  public RuleImpact {
    // Null lists become empty, and every list is copied so the record cannot be changed through
    // them.
    changed = changed == null ? List.of() : List.copyOf(changed);
    added = added == null ? List.of() : List.copyOf(added);
    removed = removed == null ? List.of() : List.copyOf(removed);
  }

  public boolean anyChange() {
    return !changed.isEmpty() || !added.isEmpty() || !removed.isEmpty();
  }

  /** Whether the change invalidates existing acknowledgements. */
  public boolean reAcknowledgement() {
    // Text changes marked as correction-only keep existing acknowledgements. Any addition or
    // removal invalidates them regardless.
    return (!changed.isEmpty() && !correctionOnly) || !added.isEmpty() || !removed.isEmpty();
  }
}
