/*
 * Compares the rule texts of a base and a working ContentSet to build a RuleImpact. Each snapshot
 * is flattened to a map from rule key to hash, and the keys are then sorted into changed, added
 * and removed; the acknowledgement flag comes from the working snapshot.
 */
package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.service.RulesState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The change between two content snapshots, reduced to what matters for the acknowledgement gate:
 * which rule texts changed and whether anything was added or removed.
 */
final class RuleChanges {
  private RuleChanges() { }

  static RuleImpact impact(ContentSet base, ContentSet work, boolean correctionOnly) {
    Map<String, String> before = hashes(base.rules());
    Map<String, String> after = hashes(work.rules());
    List<String> changed = new ArrayList<>();
    List<String> added = new ArrayList<>();
    List<String> removed = new ArrayList<>();
    // Example: before {a=h1, b=h2} and after {a=h9, c=h3} give changed [a], added [c] and removed
    // [b].
    for (Map.Entry<String, String> e : after.entrySet()) {
      String was = before.get(e.getKey());
      if (was == null) added.add(e.getKey());
      else if (!was.equals(e.getValue())) changed.add(e.getKey());
    }
    for (String key : before.keySet()) if (!after.containsKey(key)) removed.add(key);
    // A missing rules section in the main config counts as acknowledgement not required.
    boolean ack = work.main().rules != null && work.main().rules.requireAcknowledgement;
    return new RuleImpact(ack, correctionOnly, changed, added, removed);
  }

  /** Rule key → hash, both computed by {@link RulesState}. */
  static Map<String, String> hashes(RulesConfig rules) {
    Map<String, String> out = new LinkedHashMap<>();
    // Null categories and null rules are skipped, a later rule whose key was already seen
    // overwrites the earlier hash, and keys keep category-then-rule order.
    if (rules == null || rules.categories == null) return out;
    for (int c = 0; c < rules.categories.size(); c++) {
      RulesConfig.RuleCategory cat = rules.categories.get(c);
      if (cat == null || cat.rules == null) continue;
      for (int r = 0; r < cat.rules.size(); r++) {
        RulesConfig.Rule rule = cat.rules.get(r);
        if (rule != null) out.put(RulesState.key(cat, c, rule, r), RulesState.hash(rule));
      }
    }
    return out;
  }
}
