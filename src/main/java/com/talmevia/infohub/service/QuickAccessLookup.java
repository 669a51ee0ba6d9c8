package com.talmevia.infohub.service;

import com.talmevia.infohub.config.QuickAccessConfig;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The physical sidebar grid and the reference a button carries so the server
 * can find it again when it is pressed. The reference is a position and an
 * optional fingerprint, both recomputed against the current configuration.
 */
public final class QuickAccessLookup {

    /** Maximum number of rendered category rows per sidebar. */
    public static final int MAX_PHYSICAL_CATEGORIES = 10;

    /** Buttons shown in one rendered category row. */
    public static final int BUTTONS_PER_CATEGORY = 4;

    /**
     * The longest valid reference, such as "R:9:3:abcdef", is 12 chars. Anything longer is refused
     * before splitting or parsing.
     */
    private static final int MAX_REFERENCE_LENGTH = 16;

    private static final Pattern FINGERPRINT = Pattern.compile("[0-9a-f]{6}");

    private QuickAccessLookup() {
    }

    /**
     * A reference carrying a fingerprint of the button it was issued for, so a
     * press after the buttons have changed can still be matched by content.
     */
    public static String reference(String prefix, int physCat, int slot, QuickAccessConfig.QuickAccessButton button) {
        return reference(prefix, physCat, slot) + ":" + fingerprint(button);
    }

    public static String reference(String prefix, int physCat, int slot) {
        return prefix + ":" + physCat + ":" + slot;
    }

    /**
     * A short fingerprint of the button's identity (its command, console flag and
     * permission), not its appearance. Two different buttons could share a short
     * hash, so it narrows the search rather than deciding it.
     */
    public static String fingerprint(QuickAccessConfig.QuickAccessButton button) {
        // The NUL separators keep adjacent fields from running together into the same key.
        String key = (button.command != null ? button.command.strip() : "")
                + '\0' + button.runAsConsole
                + '\0' + (button.permission != null ? button.permission.strip() : "");
        // Keeps the low 24 bits of the hash, which also drops the sign, so the result is always
        // six lowercase hex digits. For example, 0x12ABCDEF gives "abcdef".
        return String.format("%06x", key.hashCode() & 0xFFFFFF);
    }

    /**
     * The button a reference points to, or null when it cannot be resolved
     * against the current configuration.
     */
    public static QuickAccessConfig.QuickAccessButton find(QuickAccessConfig config, String reference) {
        if (config == null || reference == null || reference.length() > MAX_REFERENCE_LENGTH) {
            return null;
        }
        // The -1 limit keeps empty trailing parts, so "L:1:" has an empty slot that parseInt
        // rejects.
        String[] parts = reference.split(":", -1);
        if (parts.length != 3 && parts.length != 4) {
            return null;
        }
        String fingerprint = parts.length == 4 ? parts[3] : null;
        if (fingerprint != null && !FINGERPRINT.matcher(fingerprint).matches()) {
            return null;
        }
        // An unknown prefix gives no sidebar, so only a fingerprint search across both sidebars
        // can resolve it.
        QuickAccessConfig.QuickAccessSidebarConfig sidebar = switch (parts[0]) {
            case "L" -> config.left;
            case "R" -> config.right;
            default -> null;
        };
        int physCat;
        int slot;
        try {
            physCat = Integer.parseInt(parts[1]);
            slot = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        QuickAccessConfig.QuickAccessButton button = findRendered(sidebar, physCat, slot);
        boolean usable = button != null && button.command != null && !button.command.isEmpty();
        // With a fingerprint, a changed or unusable position falls back to a search by content.
        // Without one, only the position counts.
        if (fingerprint != null && (!usable || !fingerprint.equals(fingerprint(button)))) {
            return byFingerprint(config, fingerprint);
        }
        return usable ? button : null;
    }

    /**
     * A reference whose button is no longer at its position, found by fingerprint
     * across both sidebars. Only a single match counts, since the fingerprint can
     * collide.
     */
    private static QuickAccessConfig.QuickAccessButton byFingerprint(QuickAccessConfig config, String fingerprint) {
        QuickAccessConfig.QuickAccessButton found = null;
        for (QuickAccessConfig.QuickAccessSidebarConfig side : new QuickAccessConfig.QuickAccessSidebarConfig[]{config.left, config.right}) {
            for (int row = 0; row < MAX_PHYSICAL_CATEGORIES; row++) {
                for (int slot = 0; slot < BUTTONS_PER_CATEGORY; slot++) {
                    QuickAccessConfig.QuickAccessButton b = findRendered(side, row, slot);
                    if (b == null || b.command == null || b.command.isEmpty() || !fingerprint.equals(fingerprint(b))) {
                        continue;
                    }
                    // The same button object reached twice counts as one match. Two distinct
                    // matches are ambiguous and resolve to nothing.
                    if (found != null && found != b) {
                        return null;
                    }
                    found = b;
                }
            }
        }
        return found;
    }

    /**
     * The button at a rendered cell: a category occupies one row per
     * {@link #BUTTONS_PER_CATEGORY} buttons, and a titled category with no
     * buttons occupies one empty row.
     */
    private static QuickAccessConfig.QuickAccessButton findRendered(QuickAccessConfig.QuickAccessSidebarConfig sidebar, int physCat, int slot) {
        if (sidebar == null || !sidebar.enabled || sidebar.categories == null || physCat < 0 || physCat >= MAX_PHYSICAL_CATEGORIES || slot < 0 || slot >= BUTTONS_PER_CATEGORY) {
            return null;
        }
        int row = 0;
        for (QuickAccessConfig.QuickAccessCategory category : sidebar.categories) {
            if (category == null) {
                continue;
            }
            List<QuickAccessConfig.QuickAccessButton> buttons = category.buttons;
            int totalButtons = buttons != null ? buttons.size() : 0;
            // An untitled category with no buttons takes no row; a titled one takes one empty row.
            if (totalButtons == 0 && category.title == null) {
                continue;
            }
            // Example: 6 buttons take 2 rows. Row 1 slot 1 is index 5, and row 1 slot 2 is index
            // 6, which is past the end and gives null.
            int chunks = Math.max(1, (totalButtons + BUTTONS_PER_CATEGORY - 1) / BUTTONS_PER_CATEGORY);
            if (physCat < row + chunks) {
                int index = (physCat - row) * BUTTONS_PER_CATEGORY + slot;
                return index < totalButtons ? buttons.get(index) : null;
            }
            row += chunks;
        }
        return null;
    }
}
