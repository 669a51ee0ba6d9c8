package com.talmevia.infohub.config;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Idempotent backfill of ids and dates on announcements.
 *
 * <p>Static and stateless; it mutates only the passed list and does not touch
 * the filesystem. Callers own all persistence.
 */
public final class NewsMigration {

    private NewsMigration() {}

    /**
     * Backfills ids and dates onto {@code announcements} in place and returns
     * whether anything changed. A second run over an already-migrated list is a
     * no-op. A null/empty list is a no-op.
     *
     * @param announcements live announcement entries from the loaded config;
     *                      entries may be null and are skipped
     * @param today         local date to stamp on entries without one
     * @return {@code true} iff at least one entry was mutated (the caller should
     *         then persist the config)
     */
    public static boolean ensureIdsAndDates(List<ServerInfoConfig.Announcement> announcements,
                                            LocalDate today) {
        if (announcements == null || announcements.isEmpty()) {
            return false;
        }
        boolean changed = false;
        // IDs already in use — both pre-assigned ones we keep and the ones we
        // mint — so a generated ID can never collide within the list.
        Set<String> used = new HashSet<>();
        for (ServerInfoConfig.Announcement announcement : announcements) {
            // Null entries are skipped and left in the list.
            if (announcement == null) continue;
            // Ids are compared after trimming, so " a" and "a" count as duplicates.
            String id = announcement.id != null ? announcement.id.trim() : "";
            // Order matters here. Blank and ':' ids are caught before used.add, so they never
            // enter the set. The first holder of an id keeps it, and later holders are reassigned.
            if (id.isEmpty() || id.contains(":") || !used.add(id)) {
                // Blank, ':'-containing or duplicate ids are replaced by a
                // freshly minted unique one.
                String generated;
                do {
                    // Eight hex digits of a random UUID, e.g. "news-1a2b3c4d". It is retried on
                    // any clash with an id in used. Minted ids pass the checks above, so a rerun
                    // keeps them.
                    generated = "news-" + UUID.randomUUID().toString().substring(0, 8);
                } while (!used.add(generated));
                announcement.id = generated;
                changed = true;
            } else if (!id.equals(announcement.id)) {
                // Trim-only normalization of ids with surrounding whitespace.
                announcement.id = id;
                changed = true;
            }
            if (announcement.date == null || announcement.date.isBlank()) {
                // LocalDate.toString gives yyyy-MM-dd. today must be non-null whenever a date is
                // blank.
                announcement.date = today.toString();
                changed = true;
            }
        }
        return changed;
    }
}
