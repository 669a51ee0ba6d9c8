package com.talmevia.infohub.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server-operator state that is not a config setting: the rule-edit tracking hashes
 * and the online record.
 */
public class ServerState {

    /**
     * The no-arg constructor lets reflective deserializers create instances.
     */
    public static class RuleState {
        public String hash;
        public long changedAt;
        /** Optional content hash stored alongside the rule hash. */
        public String contentHash;

        public RuleState() {
        }

        public RuleState(String hash, long changedAt) {
            this.hash = hash;
            this.changedAt = changedAt;
        }

        /**
         * contentHash stays null when the two-argument constructor is used.
         */
        public RuleState(String hash, long changedAt, String contentHash) {
            this(hash, changedAt);
            this.contentHash = contentHash;
        }
    }

    /** id -> last observed rule state, in insertion order. */
    public volatile Map<String, RuleState> rules = new LinkedHashMap<>();
    public boolean rulesInitialized;
    public int recordOnline;
    public long recordOnlineAt;
    /** Epoch-ms when tracking began. */
    public long trackingSince;
}
