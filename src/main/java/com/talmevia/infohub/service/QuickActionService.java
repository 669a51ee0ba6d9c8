package com.talmevia.infohub.service;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.talmevia.infohub.config.QuickAccessConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The decisions behind an event from the Quick Access menu: which button an
 * event may use, how its command is dispatched, and how a button's
 * {@code {placeholder}}s are filled before anything runs.
 */
public final class QuickActionService {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /** {@code {name}}-style placeholders: 1 to 32 characters other than a closing brace, in braces. */
    public static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]{1,32})}");

    /** Substituted values are truncated to this many characters. */
    private static final int MAX_VALUE_LENGTH = 100;

    private QuickActionService() {
    }

    /**
     * The button a menu event asks for, only if this player may use it. The
     * reference must still resolve against the current configuration and the
     * button's permission must hold for the player who triggered it.
     */
    public static QuickAccessConfig.QuickAccessButton resolve(QuickAccessConfig config, PlayerRef playerRef, String reference) {
        QuickAccessConfig.QuickAccessButton button = QuickAccessLookup.find(config, reference);
        // The permission is checked against the button found in the current configuration, not
        // whatever the player was shown earlier.
        if (button != null && canUse(playerRef, button)) {
            return button;
        }
        LOGGER.warning("Ignored Quick Access event from " + (playerRef != null ? playerRef.getUsername() : "?")
                + ": no usable button for reference '" + sanitizeForLog(reference) + "'");
        return null;
    }

    /** Empty or absent permission admits everyone; a permission requires the holder. */
    public static boolean canUse(PlayerRef playerRef, QuickAccessConfig.QuickAccessButton button) {
        // && binds tighter than ||. With a permission set, a null playerRef is refused.
        return button.permission == null || button.permission.isEmpty()
                || playerRef != null && playerRef.hasPermission(button.permission);
    }

    /** A command that is a web address rather than a server command. */
    public static boolean isUrl(String command) {
        return command != null && (command.startsWith("http://") || command.startsWith("https://"));
    }

    /** Whether a template asks for runtime values to be filled in before it runs. */
    public static boolean hasPlaceholders(String command) {
        return command != null && PLACEHOLDER.matcher(command).find();
    }

    /** The distinct placeholder names in a template, in the order they appear. */
    public static List<String> placeholders(String template) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (template != null) {
            Matcher m = PLACEHOLDER.matcher(template);
            while (m.find()) {
                // Trimmed, so "{ name }" and "{name}" share one key, and repeats are listed once.
                names.add(m.group(1).trim());
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Fills the template with the given values, or returns null when any
     * placeholder has no non-empty value after sanitising, so a partially
     * filled command never runs.
     */
    public static String substitute(String template, Map<String, String> values) {
        if (template == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Looked up by the trimmed name, matching placeholders(). Every occurrence is
            // sanitised separately.
            String value = values != null ? sanitizeValue(values.get(m.group(1).trim())) : null;
            if (value == null || value.isEmpty()) {
                return null;
            }
            // Quoted so '$' and '\' in a value are inserted literally, not read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Drops control characters, truncates to {@link #MAX_VALUE_LENGTH} characters
     * and trims, so a value cannot break the command line it is placed into.
     */
    public static String sanitizeValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // The cap counts only kept chars, so dropped control chars (newline and tab included) do
        // not use the budget. Trimming afterwards can leave fewer than 100.
        for (int i = 0; i < value.length() && sb.length() < MAX_VALUE_LENGTH; i++) {
            char c = value.charAt(i);
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** "/server info" and "server info" name the same command; remove the leading slash. */
    public static String commandLine(String command) {
        String trimmed = command.trim();
        // Only one leading slash is removed: "//x" becomes "/x".
        return trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
    }

    /**
     * Runs the command on the player's world thread when there is one, otherwise
     * directly. {@code asConsole} runs it as the console instead of the player.
     */
    public static void dispatch(Player player, PlayerRef playerRef, String command, boolean asConsole) {
        String cmd = commandLine(command);
        // A command of just "/" or whitespace runs nothing.
        if (cmd.isEmpty()) {
            return;
        }
        Runnable run = () -> {
            try {
                if (asConsole) {
                    // Runs with the console's rights, not the player's. The only gate is the
                    // button's permission checked in canUse.
                    CommandManager.get().handleCommand(ConsoleSender.INSTANCE, cmd);
                } else {
                    CommandManager.get().handleCommand(playerRef, cmd);
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to execute command /" + cmd + ": " + e.getMessage());
            }
        };
        World world = player != null ? player.getWorld() : null;
        if (world != null) {
            // Queued onto the world thread, so it runs later. Failures are logged inside run
            // rather than reaching the caller.
            world.execute(run);
        } else {
            run.run();
        }
    }

    /**
     * Sends the address to the player as a clickable chat link, led by a label
     * so the line reads as a navigation item.
     */
    public static void sendLink(PlayerRef playerRef, String label, String url) {
        if (playerRef == null || url == null) {
            return;
        }
        String text = (label != null && !label.isBlank()) ? label : labelFromUrl(url);
        playerRef.sendMessage(
                Message.raw("").insert(Message.raw(">>> ").color("#C9A45C").bold(true))
                        .insert(Message.raw(text + ": ").color("#EEF0F4").bold(true))
                        .insert(Message.raw(url).link(url).color("#7AA7D9"))
        );
    }

    /**
     * A readable name for a link when none was configured: the domain without
     * "www.", with its first letter upper-cased.
     */
    public static String labelFromUrl(String url) {
        try {
            String withoutProtocol = url.replaceFirst("^https?://", "");
            int slashIndex = withoutProtocol.indexOf('/');
            String domain = slashIndex > 0 ? withoutProtocol.substring(0, slashIndex) : withoutProtocol;
            if (domain.startsWith("www.")) {
                domain = domain.substring(4);
            }
            if (domain.isEmpty()) {
                return "Link";
            }
            return Character.toUpperCase(domain.charAt(0)) + domain.substring(1);
        } catch (Exception e) {
            return "Link";
        }
    }

    /**
     * A value truncated to 32 characters with anything that is not printable
     * ASCII replaced, so client-supplied text is safe to log.
     */
    static String sanitizeForLog(String value) {
        if (value == null) {
            return "null";
        }
        String shortened = value.length() > 32 ? value.substring(0, 32) + "..." : value;
        // Replacement happens after truncation, so the result is at most 35 chars. Each half of a
        // surrogate pair becomes its own '?'.
        return shortened.replaceAll("[^\\x20-\\x7E]", "?");
    }
}
