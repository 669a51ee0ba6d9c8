package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.service.BookTargets;

/**
 * Target existence and usability, over the whole {@link ContentSet}: whether a book-targets
 * reference resolves at all and whether the section it would open in is switched on.
 */
public final class Targets {

  private Targets() {}

  /**
   * The issue key of the problem a book-targets reference has, or null when it resolves to a live
   * target.
   */
  public static String problem(ContentSet s, String target) {
    BookTargets.Parsed p = BookTargets.parse(target);
    // A target that cannot be parsed is reported as invalid.
    if (p == null) return "ihadmin.issue.target_invalid";
    return switch (p.kind()) {
      // A tab target is checked only for its section being switched off, never for existence.
      case "tab" -> sectionOff(s, p.a()) ? "ihadmin.issue.target_section_off" : null;
      case "rules" -> exists(s, Kind.RULE_CAT, p.a()) ? sectionCheck(s, "rules")
          : "ihadmin.issue.target_missing";
      case "rule" -> exists(s, Kind.RULE, Ids.rule(p.a(), p.b())) ? sectionCheck(s, "rules")
          : "ihadmin.issue.target_missing";
      // the reference names a question, not its category
      case "faq" -> faqExists(s, p.a()) ? sectionCheck(s, "faq") : "ihadmin.issue.target_missing";
      case "news" -> exists(s, Kind.NEWS, p.a()) ? sectionCheck(s, "news")
          : "ihadmin.issue.target_missing";
      // Pages have no section to switch off.
      case "page" -> exists(s, Kind.PAGE, p.a()) ? null : "ihadmin.issue.target_missing";
      // Unknown target kinds report no problem.
      default -> null;
    };
  }

  /** Whether a reference resolves to a book target that exists. */
  public static boolean exists(ContentSet s, String target) {
    return problem(s, target) == null;
  }

  // -- internals -----------------------------------------------------------

  /** The section-off issue for a navigation target, or null. */
  private static String sectionCheck(ContentSet s, String tab) {
    return sectionOff(s, tab) ? "ihadmin.issue.target_section_off" : null;
  }

  private static boolean sectionOff(ContentSet s, String tab) {
    // The start tab can never be switched off.
    if ("start".equals(tab)) return false;
    InfoHubConfig.SectionConfig sc = s.main().sections.get(BookTargets.configSectionId(tab));
    // A section missing from the config counts as switched on.
    return sc != null && !sc.enabled;
  }

  private static boolean exists(ContentSet s, Kind kind, String id) {
    return Lookup.find(s, kind, id) != null;
  }

  /** Whether any category carries the question: the reference names a question, not its category. */
  private static boolean faqExists(ContentSet s, String questionId) {
    for (DraftItem c : Lookup.items(s, Kind.FAQ_CAT, null)) {
      // Question ids are scoped by category, so every category is tried.
      if (Lookup.find(s, Kind.FAQ, Ids.faq(c.id(), questionId)) != null) return true;
    }
    return false;
  }
}
