package com.talmevia.infohub.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Per-player InfoHub state: first-join delivery flag and "new since last visit" tracking.
 *
 * The mutation methods mark the instance dirty so only changed data needs persisting.
 */
public class PlayerInfoData {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /**
     * Pretty printing only affects the file layout, not what is read back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Cap on the seen-news set so the saved file stays small. */
    private static final int MAX_SEEN_NEWS = 500;

    /** Player UUID (stable identity). */
    private String uuid;
    /** Last-known username. */
    private String username;
    /** Whether the info book has already been automatically delivered. */
    private boolean receivedInfoBook;
    /** Ids of currently configured news entries this player has already seen. */
    private List<String> seenNews;
    /** Hash of the rule-set this player confirmed. */
    private String rulesAckHash;
    /** Epoch-ms of that confirmation (0 = never). */
    private long rulesAckAt;
    /** Whether onboarding has finished. */
    private boolean onboarded;
    /** Epoch-ms the plugin first saw this player (0 = unknown). */
    private long firstSeenAt;

    /** Set when persisted fields change; cleared after a successful flush. */
    private transient boolean dirty;

    /**
     * Unlike the other setters, this does not mark the instance dirty.
     */
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getUsername() { return username; }
    public void setUsername(String username) {
        // Null is ignored, and setting the same name again does not dirty the instance.
        if (username != null && !username.equals(this.username)) {
            this.username = username;
            this.dirty = true;
        }
    }

    public boolean hasReceivedInfoBook() { return receivedInfoBook; }
    /**
     * Marks dirty even when the value is unchanged.
     */
    public void setReceivedInfoBook(boolean receivedInfoBook) {
        this.receivedInfoBook = receivedInfoBook;
        this.dirty = true;
    }

    public synchronized boolean hasSeenNews(String id) {
        // A file without a seenNews key leaves the list null, which counts as nothing seen.
        return seenNews != null && seenNews.contains(id);
    }

    /** Copy of the seen ids — safe to read off-thread. */
    public synchronized Set<String> getSeenNews() {
        return seenNews != null
            ? new LinkedHashSet<>(seenNews)
            : new LinkedHashSet<>();
    }

    /**
     * Mark ids as seen. When {@code existing} is non-null the set is also synced to it:
     * ids that no longer exist in the config are forgotten, so a delete-and-re-add of the
     * same id shows as new again. Returns whether anything actually changed.
     */
    public synchronized boolean markNewsSeen(Collection<String> ids,
                                             Collection<String> existing) {
        // Works on a copy. seenNews is replaced only when something changed.
        LinkedHashSet<String> seen = seenNews != null
            ? new LinkedHashSet<>(seenNews)
            : new LinkedHashSet<>();
        int before = seen.size();
        boolean changed = false;

        if (existing != null) {
            // An empty existing collection forgets every seen id.
            changed = seen.retainAll(existing);
        }

        for (String id : ids) {
            if (id != null && !id.isEmpty() && seen.add(id)) {
                changed = true;
            }
        }

        // Trim oldest entries beyond the cap (LinkedHashSet keeps insertion order).
        while (seen.size() > MAX_SEEN_NEWS) {
            // New ids are appended last, so the oldest are dropped first. For example, 500 stored
            // plus 3 new removes the first 3 stored. A batch larger than 500 also evicts its own
            // earliest ids.
            seen.remove(seen.iterator().next());
            changed = true;
        }

        if (!changed && seen.size() == before) {
            // Returning false leaves dirty untouched, so callers can skip saving.
            return false;
        }

        // Stored as a list so the saved JSON keeps insertion order, which the cap's oldest-first
        // trimming relies on after a reload.
        seenNews = new ArrayList<>(seen);
        dirty = true;
        return true;
    }

    public String getRulesAckHash() { return rulesAckHash; }
    public long getRulesAckAt() { return rulesAckAt; }

    /** Record rule-set confirmation by this player. */
    public void acknowledgeRules(String hash, long at) {
        this.rulesAckHash = hash;
        this.rulesAckAt = at;
        this.dirty = true;
    }

    public boolean isOnboarded() { return onboarded; }
    public void setOnboarded(boolean onboarded) {
        if (this.onboarded != onboarded) {
            this.onboarded = onboarded;
            this.dirty = true;
        }
    }

    public long getFirstSeenAt() { return firstSeenAt; }
    public void setFirstSeenAt(long firstSeenAt) {
        this.firstSeenAt = firstSeenAt;
        this.dirty = true;
    }

    public boolean isDirty() { return dirty; }
    public void markDirty() { this.dirty = true; }
    public void clearDirty() { this.dirty = false; }

    /** Synchronized so serialization never races markNewsSeen mutating seenNews. */
    public synchronized String toJson() {
        return GSON.toJson(this);
    }

    public static PlayerInfoData fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            PlayerInfoData data = GSON.fromJson(json, PlayerInfoData.class);
            if (data != null) {
                // A freshly loaded instance reflects saved state, not a pending change.
                data.dirty = false;
            }
            return data;
        } catch (Exception e) {
            LOGGER.warning("Failed to parse InfoHub player data JSON: " + e.getMessage());
            return null;
        }
    }
}
