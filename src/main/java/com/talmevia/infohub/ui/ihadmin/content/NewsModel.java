package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.service.BookTargets;

/** Model-level helpers of the News tab. */
public final class NewsModel {

    private NewsModel() {}

    /** What the "Link" field stores: {@code "section:foo"} for an internal tab,
     *  else the target as typed. */
    public static String storeLink(String targetId) {
        // Null or blank input clears the link, so the caller can store null.
        if (targetId == null || targetId.isBlank()) return null;
        String t = targetId.trim();
        // Only internal tabs and "tiles" get the prefix, so "tiles" becomes "section:tiles";
        // anything else is kept trimmed.
        return BookTargets.TABS.contains(t) || "tiles".equals(t) ? "section:" + t : t;
    }

    /** The {@code infohub:} navigate URI for a target. */
    public static String storeJump(String targetId) {
        if (targetId == null || targetId.isBlank()) return null;
        return "infohub:" + targetId.trim();
    }

    /** The date as shown in the list, or a dash when unset. */
    public static String dateLabel(String date) {
        if (date == null || date.isBlank()) return "–";
        // Every 'T' becomes a space, so a date-time separator reads as a gap in the list.
        return date.trim().replace('T', ' ');
    }
}
