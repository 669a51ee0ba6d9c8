package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.RuleImpact;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;

/**
 * Turns a rules change's impact into the message that describes it.
 */
public final class RulesModel {

  /** A message key with its format arguments. */
  public record Line(String key, Object[] args) {}

  private RulesModel() {}

  /**
   * The message for a rules change, carrying the changed, added and removed counts, or null when
   * nothing changed. Which line is chosen follows {@link RuleImpact}'s re-acknowledgement flags.
   */
  public static Line summary(RuleImpact impact) {
    // A null impact or one with no changes gives null, so no message is shown.
    if (impact == null || !impact.anyChange()) return null;
    Object[] args = {impact.changed().size(), impact.added().size(), impact.removed().size()};
    // Without re-acknowledgement the line is "kept"; otherwise it is "reack" when acknowledgement
    // is required, or else "marked".
    if (!impact.reAcknowledgement()) return new Line("ihadmin.rules.impact.kept", args);
    return new Line(impact.ackRequired() ? "ihadmin.rules.impact.reack" : "ihadmin.rules.impact.marked", args);
  }

  /** The summary resolved to text, or null when there is none. */
  static String impactText(AdminCtx c, RuleImpact impact) {
    Line l = summary(impact);
    return l == null ? null : c.t(l.key(), l.args());
  }
}
