package com.talmevia.infohub.service;

import com.talmevia.infohub.config.ServerInfoConfig;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * News logic from ServerInfo.news: expiry check (with date-only end-of-day),
 * filtering with permission gates, and the order (pinned, date desc,
 * priority asc, config position). Pure functions with an injectable
 * permission test.
 */
public final class NewsLogic {

    /** Known news card types. */
    public static final List<String> TYPES = List.of("update", "event", "maintenance", "info");

    private NewsLogic() {}

    /** A visible news entry with parsed date, expiry and config position. */
    public record Entry(ServerInfoConfig.Announcement announcement, long dateMillis,
                        long expiresAtMillis, int index) {}

    /**
     * Parses a date ('yyyy-MM-dd'), a local date-time ('T' or space separated)
     * or a date-time with offset to epoch milliseconds; with {@code endOfDay}
     * a pure date means the last millisecond of that day. Blank or
     * unparseable values give 0 (= no expiry / oldest entry). Times without
     * offset are taken in the given zone.
     */
    public static long parseMillis(String value, ZoneId zone, boolean endOfDay) {
        if (value == null || value.isBlank()) return 0L;
        String v = value.trim();
        try {
            // Ten characters or fewer is parsed as a bare date; a shorter malformed value fails
            // and gives 0.
            if (v.length() <= 10) {
                LocalDate d = LocalDate.parse(v);
                return endOfDay
                        ? d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L
                        : d.atStartOfDay(zone).toInstant().toEpochMilli();
            }
            // Date-times with offset ('Z'/'+01:00') are absolute instants
            // and are not shifted into the zone.
            if (v.endsWith("Z") || v.matches(".*[+-]\\d\\d:?\\d\\d$")) {
                try {
                    return OffsetDateTime.parse(v).toInstant().toEpochMilli();
                } catch (Exception ignored) {
                    // If this parse also fails, the outer catch returns 0.
                    return Instant.parse(v).toEpochMilli(); // fallback for instant strings
                }
            }
            // A space between date and time is accepted by turning it into 'T'.
            return LocalDateTime.parse(v.replace(' ', 'T'))
                    .atZone(zone).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Expired after the end of the (inclusive) expiry date. */
    public static boolean isExpired(ServerInfoConfig.Announcement a, long now, ZoneId zone) {
        long exp = parseMillis(a.expiresAt, zone, true);
        // 0 means no expiry; at exactly the expiry millisecond the entry is still visible.
        return exp > 0 && now > exp;
    }

    /**
     * Visible news with original positions, in display order.
     * Order: pinned, date desc, priority asc, config position.
     */
    public static List<Entry> visible(List<ServerInfoConfig.Announcement> announcements,
                                      Predicate<String> hasPermission, long now, ZoneId zone) {
        List<Entry> out = new ArrayList<>();
        if (announcements == null) return out;
        for (int i = 0; i < announcements.size(); i++) {
            ServerInfoConfig.Announcement a = announcements.get(i);
            if (a == null) continue;
            if (isExpired(a, now, zone)) continue;
            // A null or blank permission makes the entry visible to everyone.
            if (a.permission != null && !a.permission.isBlank()
                    && !hasPermission.test(a.permission)) {
                continue;
            }
            // A missing or bad date parses to 0, so such entries sort last within their pinned
            // group.
            out.add(new Entry(a, parseMillis(a.date, zone, false),
                    parseMillis(a.expiresAt, zone, true), i));
        }
        out.sort(Comparator
                .comparing((Entry e) -> !e.announcement().pinned)
                .thenComparing(Entry::dateMillis, Comparator.reverseOrder())
                .thenComparingInt(e -> e.announcement().priority)
                .thenComparingInt(Entry::index));
        return out;
    }

    /** Type mapping: unknown or empty types become "info". */
    public static String normalizeType(String type) {
        if (type == null) return "info";
        String t = type.trim().toLowerCase(Locale.ROOT);
        return switch (t) {
            case "update", "event", "maintenance", "info" -> t;
            // These aliases all show as maintenance cards.
            case "warning", "danger", "error", "maintenance_window", "wartung" -> "maintenance";
            default -> "info";
        };
    }

    /**
     * Normalizes a news link to a book target: {@code section:X} and bare ids
     * become section targets; {@code page:}/{@code rule:}/{@code rules:}/
     * {@code faq:}/{@code cmd:} targets stay if valid, otherwise null
     * (= news button deactivated).
     */
    public static String linkTarget(String link) {
        if (link == null || link.isBlank()) return null;
        String l = link.trim();
        if (l.startsWith("section:")) {
            return BookTargets.sectionTarget(l.substring("section:".length()));
        }
        if (l.startsWith("page:") || l.startsWith("rule:") || l.startsWith("faq:")
                || l.startsWith("rules:") || l.startsWith("cmd:")) {
            return BookTargets.isValid(l) ? l : null;
        }
        // Any other text, including unknown prefixes, is treated as a section id.
        return BookTargets.sectionTarget(l); // bare id = section id
    }
}
