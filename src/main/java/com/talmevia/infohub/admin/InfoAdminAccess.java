package com.talmevia.infohub.admin;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.util.ShowcaseCompat;

import java.util.function.Predicate;

/**
 * Permission boundary for the full editing layer.
 *
 * <p>Gates:
 * <ol>
 *   <li>{@link #mayAdmin} — {@code ks.info.admin} (legacy {@code infohub.admin}
 *       accepted as well).
 *   <li>{@link #mayConsole} — {@code ks.core.admin.dialog.console}, checked in
 *       addition to write access.
 *   <li>Showcase — writes are refused while {@link ShowcaseCompat#isShowcaseBlocked}
 *       is true regardless of grants; viewing stays allowed (read-only).
 * </ol>
 */
public final class InfoAdminAccess {

    private InfoAdminAccess() {}

    /** Primary admin node. */
    public static final String ADMIN = "ks.info.admin";
    /** Legacy admin node, accepted as well. */
    public static final String LEGACY_ADMIN = "infohub.admin";
    /** Node that unlocks the console. */
    public static final String CONSOLE = "ks.core.admin.dialog.console";

    /** Snapshot of every check for one player, so callers decide (and message)
     *  from a single consistent reading. */
    public record Rules(boolean admin, boolean consoleNode, boolean showcaseBlocked) {
        /** May open the dialog: admins, and showcase visitors (read-only). */
        public boolean mayView() {
            // Showcase visitors may view without holding any admin node. mayWrite excludes them,
            // so this grants read-only access.
            return admin || showcaseBlocked;
        }

        /** May mutate anything. Admin AND not a showcase visitor — visitors edit
         *  nothing, regardless of grants. */
        public boolean mayWrite() {
            return admin && !showcaseBlocked;
        }

        /** May use the console. Narrowest gate. */
        public boolean mayConsole() {
            // The console node alone grants nothing; write access is also required, so a showcase
            // visitor never gets the console.
            return mayWrite() && consoleNode;
        }
    }

    /** Evaluate the rules against any permission source. */
    public static Rules rules(Predicate<String> hasPermission, boolean showcaseBlocked) {
        // Either node grants admin; the legacy node is only tested when ADMIN fails.
        boolean admin = hasPermission.test(ADMIN) || hasPermission.test(LEGACY_ADMIN);
        return new Rules(admin, hasPermission.test(CONSOLE), showcaseBlocked);
    }

    /** Evaluate against a live player. Null player → all-false (deny, safe). */
    public static Rules rules(PlayerRef playerRef) {
        // A null player gets all flags false, so even mayView is denied.
        if (playerRef == null) return new Rules(false, false, false);
        // Each node is tested separately, and a throwing check counts as not granted for that node
        // only.
        return rules(node -> {
            try {
                return playerRef.hasPermission(node);
            } catch (RuntimeException ignored) {
                return false; // a throwing permission bridge must never grant
            }
        }, ShowcaseCompat.isShowcaseBlocked(playerRef));
    }

    /**
     * Each of these helpers re-evaluates every check. Call rules(PlayerRef) once when several
     * gates must agree.
     */
    public static boolean mayAdmin(PlayerRef playerRef) {
        return rules(playerRef).admin();
    }

    public static boolean mayView(PlayerRef playerRef) {
        return rules(playerRef).mayView();
    }

    public static boolean mayWrite(PlayerRef playerRef) {
        return rules(playerRef).mayWrite();
    }

    public static boolean mayConsole(PlayerRef playerRef) {
        return rules(playerRef).mayConsole();
    }

    /** True when the player is a showcase visitor. */
    public static boolean isShowcaseVisitor(PlayerRef playerRef) {
        // Without the null guard, a null player would reach ShowcaseCompat.
        return playerRef != null && ShowcaseCompat.isShowcaseBlocked(playerRef);
    }

    /**
     * Re-check the view gate and, on failure, send the no-permission message.
     * Returns true when access is denied.
     */
    public static boolean denyView(PlayerRef playerRef) {
        // Inverted sense: true means denied, and the notice has already been sent.
        if (mayView(playerRef)) return false;
        sendNoPermission(playerRef);
        return true;
    }

    /** Sends a localized, red no-permission notice. */
    public static void sendNoPermission(PlayerRef playerRef) {
        if (playerRef == null) return;
        try {
            InfoHubPlugin p = InfoHubPlugin.getInstance();
            // Without a plugin instance the notice falls back to untranslated English that still
            // names the ADMIN node.
            String msg = p != null
                    ? p.translateFor(playerRef, "admin.cmd.no_permission", ADMIN)
                    : "No permission (" + ADMIN + ")";
            playerRef.sendMessage(Message.raw(msg).color("#FF5555"));
        } catch (RuntimeException ignored) {
            // denial notice is best-effort; never let it throw
        }
    }
}
