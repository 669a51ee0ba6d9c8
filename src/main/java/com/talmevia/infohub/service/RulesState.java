/*
 * Detects rule changes by hashing each rule's normalised text and keeping a recorded hash and
 * change time per rule in the shared ServerState map. sync rebuilds that map from the current
 * config. acceptCorrections marks a rule's present text as a correction that keeps the recorded
 * hash and change time. textHash, version and changedAt read the result. Keys combine category and
 * rule ids, falling back to list positions, so every method builds them through key to find the
 * same entries.
 */
package com.talmevia.infohub.service;

import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.RulesConfig.Rule;
import com.talmevia.infohub.config.RulesConfig.RuleCategory;
import com.talmevia.infohub.data.ServerState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Change tracking for the rules.
 */
public final class RulesState {

    private RulesState() {
    }

    /**
     * Example: a category with id " safety " at index 0 and a rule without an id at index 2 give
     * "safety:r2". Keys of rules without an id follow their position, so reordering those rules
     * moves their keys.
     */
    public static String key(RuleCategory category, int categoryIndex, Rule rule, int ruleIndex) {
        return categoryId(category, categoryIndex) + ":" + ruleId(rule, ruleIndex);
    }

    public static String categoryId(RuleCategory category, int index) {
        // A null or blank id falls back to "c" plus the list index; a given id is trimmed.
        return category.id != null && !category.id.isBlank() ? category.id.trim() : "c" + index;
    }

    public static String ruleId(Rule rule, int index) {
        return rule.id != null && !rule.id.isBlank() ? rule.id.trim() : "r" + index;
    }

    /** A rule's content, hashed. */
    public static String hash(Rule rule) {
        StringBuilder sb = new StringBuilder();
        append(sb, rule.title);
        append(sb, rule.shortText);
        append(sb, rule.fullText);
        append(sb, rule.description);
        append(sb, rule.consequence);
        append(sb, rule.severity);

        // Languages and their fields are walked through TreeMap copies so the hash does not depend
        // on map iteration order; a language with a null field map contributes only nothing.
        if (rule.i18n != null) {
            for (Map.Entry<String, Map<String, String>> lang : new TreeMap<>(rule.i18n).entrySet()) {
                if (lang.getValue() == null) continue;
                append(sb, lang.getKey());
                for (Map.Entry<String, String> field : new TreeMap<>(lang.getValue()).entrySet()) {
                    append(sb, field.getKey());
                    append(sb, field.getValue());
                }
            }
        }
        return sha256(sb.toString());
    }

    private static void append(StringBuilder sb, String value) {
        // Trimming and collapsing whitespace means reformatting alone leaves the hash unchanged.
        // The NUL separator keeps adjacent fields apart, so "ab","c" and "a","bc" hash
        // differently. A null field hashes the same as an empty one.
        sb.append(value != null ? value.strip().replaceAll("\\s+", " ") : "").append('\0');
    }

    /**
     * Reconcile stored hashes with the current rules; returns whether the state
     * changed.
     */
    public static boolean sync(RulesConfig config, ServerState state, long now) {
        // Null categories and rules are skipped but still use up an index, so the fallback ids of
        // later entries keep their numbers. If two rules share a key, the later hash overwrites
        // the earlier one.
        Map<String, String> current = new LinkedHashMap<>();
        if (config != null && config.categories != null) {
            for (int c = 0; c < config.categories.size(); c++) {
                RuleCategory category = config.categories.get(c);
                if (category == null || category.rules == null) continue;
                for (int r = 0; r < category.rules.size(); r++) {
                    Rule rule = category.rules.get(r);
                    if (rule == null) continue;
                    current.put(key(category, c, rule, r), hash(rule));
                }
            }
        }

        Map<String, ServerState.RuleState> old = state.rules != null ? state.rules : Map.of();
        Map<String, ServerState.RuleState> next = new LinkedHashMap<>();

        // Baseline on the very first run: every rule is recorded with a change time
        // of 0, so nothing counts as changed.
        boolean first = !state.rulesInitialized;
        // A first run always reports a change, so the baseline is saved even when the config holds
        // no rules.
        boolean changed = first;
        for (Map.Entry<String, String> e : current.entrySet()) {
            ServerState.RuleState known = old.get(e.getKey());
            if (known == null) {
                // Rule not tracked yet.
                next.put(e.getKey(), new ServerState.RuleState(e.getValue(), first ? 0L : now));
                changed = true;
            } else if (!e.getValue().equals(known.hash)) {
                // Text differs from the recorded hash: an accepted correction keeps the
                // entry as it is, anything else is recorded as a change.
                if (!e.getValue().equals(known.contentHash)) {
                    // The new hash replaces the recorded one and the change time becomes now; no
                    // earlier correction is carried over.
                    next.put(e.getKey(), new ServerState.RuleState(e.getValue(), now));
                    changed = true;
                } else {
                    next.put(e.getKey(), known);
                }
            } else if (known.contentHash != null) {
                // Text is back at the recorded hash: drop the correction.
                next.put(e.getKey(), new ServerState.RuleState(known.hash, known.changedAt));
                changed = true;
            } else {
                next.put(e.getKey(), known);
            }
        }
        // Rules that disappeared are dropped.
        if (!next.keySet().containsAll(old.keySet())) changed = true;

        // The map is replaced even when nothing changed; the return value only tells the caller
        // whether to save.
        state.rules = next;
        state.rulesInitialized = true;
        return changed;
    }

    /**
     * Records the present text of the given rules as a correction that needs no
     * re-acknowledgement; returns whether anything changed.
     */
    public static boolean acceptCorrections(RulesConfig config, ServerState state, Set<String> ruleKeys) {
        if (config == null || config.categories == null || state.rules == null || ruleKeys == null || ruleKeys.isEmpty()) {
            return false;
        }
        // Works on a copy that is assigned back only if something changed.
        Map<String, ServerState.RuleState> next = new LinkedHashMap<>(state.rules);
        boolean changed = false;
        for (int c = 0; c < config.categories.size(); c++) {
            RuleCategory category = config.categories.get(c);
            if (category == null || category.rules == null) continue;
            for (int r = 0; r < category.rules.size(); r++) {
                Rule rule = category.rules.get(r);
                if (rule == null) continue;
                String key = key(category, c, rule, r);
                ServerState.RuleState known = next.get(key);
                // Only keys already tracked and listed in ruleKeys are touched, so sync has to
                // record a new rule before it can be corrected.
                if (known == null || !ruleKeys.contains(key)) continue;
                String hash = hash(rule);
                // Example: recorded hash H1, text now hashes to H2, so the entry becomes (H1, same
                // changedAt, H2). A later sync sees H2 equal to the correction and keeps it. If
                // the text hashes to H1 again, the correction is cleared to null.
                String corrected = hash.equals(known.hash) ? null : hash;
                if (!Objects.equals(corrected, known.contentHash)) {
                    next.put(key, new ServerState.RuleState(known.hash, known.changedAt, corrected));
                    changed = true;
                }
            }
        }
        if (changed) state.rules = next;
        return changed;
    }

    /**
     * The text hash of a rule: the corrected content hash if there is one,
     * otherwise the recorded hash; null for an unknown rule.
     */
    public static String textHash(String key, ServerState state) {
        Map<String, ServerState.RuleState> rules = state.rules;
        ServerState.RuleState rs = rules != null ? rules.get(key) : null;
        if (rs == null) return null;
        return rs.contentHash != null ? rs.contentHash : rs.hash;
    }

    /** Stable fingerprint of a set of rule keys and their recorded hashes. */
    public static String version(Collection<String> keys, ServerState state) {
        if (keys.isEmpty()) return "";
        List<String> sorted = new ArrayList<>(keys);
        // Sorting makes the fingerprint independent of input order. Only the recorded hash is
        // used, not the correction, so an accepted correction leaves the version unchanged;
        // unknown keys contribute an empty hash.
        sorted.sort(String::compareTo);
        StringBuilder sb = new StringBuilder();
        Map<String, ServerState.RuleState> rules = state.rules;
        for (String key : sorted) {
            ServerState.RuleState rs = rules != null ? rules.get(key) : null;
            sb.append(key).append('=').append(rs != null ? rs.hash : "").append('\n');
        }
        return sha256(sb.toString());
    }

    public static long changedAt(String key, ServerState state) {
        Map<String, ServerState.RuleState> rules = state.rules;
        ServerState.RuleState rs = rules != null ? rules.get(key) : null;
        // Unknown rules read as 0, the same value baseline rules get on the first run.
        return rs != null ? rs.changedAt : 0L;
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
