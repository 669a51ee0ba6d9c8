/*
 * Handles the /kslang player command. It takes the second whitespace-separated token of the raw
 * input as its argument and reads the supported tag-to-name map from KsLang. With no argument it
 * reports the current language and where it comes from. Otherwise it runs its checks in order:
 * whether players may choose at all, whether the argument is a reset word, whether it matches a
 * supported tag, and finally it reports an unknown code. Overrides are cleared and stored through
 * KsLang's static methods, keyed by the player's UUID.
 */
package com.talmevia.infohub.kslang;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/**
 * /kslang — view or change the calling player's language.
 *
 * Without an argument it shows the current language (and where the choice
 * came from), plus the available language codes. With a code — full
 * ({@code de-DE}) or without the hyphen ({@code deDE}) — it stores the
 * player's choice and confirms. {@code auto} / {@code reset} clears the
 * override so the player falls back to automatic detection.
 */
public class KsLangCommand extends AbstractPlayerCommand {

    private static final String COLOR_OK   = "#55FF55";
    private static final String COLOR_INFO = "#AAAAAA";
    private static final String COLOR_WARN = "#FFFF55";
    /**
     * The value of this system property is read on each overview, so changing it at runtime takes
     * effect without a restart.
     */
    private static final String SETTINGS_COMMAND_PROPERTY = "kyuubisoft.settings.command";

    public KsLangCommand() {
        super("kslang", "Select your preferred language");
        requireNoPermission();
        // Extra arguments must be allowed because execute splits the raw input string itself
        // rather than declaring typed arguments.
        setAllowsExtraArguments(true);
    }

    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store,
                           Ref<EntityStore> ref, PlayerRef playerRef, World world) {

        String input = ctx.getInputString();
        // The first token is skipped as the command word, and any tokens after the second are
        // ignored. For example, " kslang  de-DE extra " becomes ["kslang","de-DE","extra"], giving
        // arg "de-DE". An empty input splits to [""], so arg stays null.
        String[] parts = input != null ? input.trim().split("\\s+") : new String[0];
        String arg = parts.length > 1 ? parts[1].trim() : null;
        Map<String,String> supported = KsLang.getSupportedLanguages();

        if (arg == null || arg.isEmpty()) {
            sendOverview(playerRef, supported);
            return;
        }

        // This check comes before the reset branch, so "auto" and "reset" are also refused while
        // the server forces one language.
        if (!KsLang.isChoiceAllowed()) {
            String current = KsLang.getPlayerLanguage(playerRef);
            playerRef.sendMessage(Message.raw("[KsLang] The server sets the language for everyone: "
                    + describe(current, supported.getOrDefault(current, current)))
                .color(COLOR_WARN));
            return;
        }

        if ("auto".equalsIgnoreCase(arg) || "reset".equalsIgnoreCase(arg)) {
            KsLang.clearPlayerLanguage(playerRef.getUuid());
            // The language is read only after the override is cleared, so the message shows the
            // fallback result rather than the old choice.
            String detected = KsLang.getPlayerLanguage(playerRef);
            playerRef.sendMessage(Message.raw("[KsLang] Language override removed. Using automatic: "
                    + describe(detected, supported.getOrDefault(detected, detected))).color(COLOR_OK));
            return;
        }

        // A key matches either exactly or with its hyphens removed, both case-insensitively, so
        // "dede" selects "de-DE". The first match in the map's iteration order wins. The canonical
        // key is stored, not the player's spelling.
        for (Map.Entry<String,String> e : supported.entrySet()) {
            if (e.getKey().equalsIgnoreCase(arg) || e.getKey().replace("-", "").equalsIgnoreCase(arg)) {
                KsLang.setPlayerLanguage(playerRef.getUuid(), e.getKey());
                playerRef.sendMessage(Message.raw("[KsLang] Language set to: " + e.getValue()
                        + " (" + e.getKey() + ")").color(COLOR_OK));
                return;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[KsLang] Unknown language code: ").append(arg);
        sb.append("\nAvailable: ").append(String.join(", ", supported.keySet()));
        sb.append("\nUse /kslang auto to reset to auto-detect.");
        playerRef.sendMessage(Message.raw(sb.toString()).color(COLOR_WARN));
    }

    private static void sendOverview(PlayerRef playerRef, Map<String,String> supported) {
        String current  = KsLang.getPlayerLanguage(playerRef);
        String override = KsLang.getPlayerOverride(playerRef.getUuid());
        boolean mayChoose = KsLang.isChoiceAllowed();
        // The source text follows a fixed precedence: server-forced first, then a non-empty
        // personal override, then a non-null server default, and otherwise auto-detection.
        String source = !mayChoose ? ", set by the server for everyone"
                : (override != null && !override.isEmpty())
                        ? ", chosen by you"
                        : (KsLang.getDefaultLanguage() != null
                                ? ", the server's default language"
                                : ", auto-detected from your game");

        playerRef.sendMessage(Message.raw("[KsLang] Current language: "
                + describe(current, supported.getOrDefault(current, current)) + source).color(COLOR_OK));

        // When players may not choose, the list and the change hints are left out, because execute
        // would refuse any change.
        if (!mayChoose) {
            return;
        }

        StringBuilder available = new StringBuilder();
        for (Map.Entry<String,String> e : supported.entrySet()) {
            if (available.length() > 0) available.append(", ");
            available.append(describe(e.getKey(), e.getValue()));
        }
        playerRef.sendMessage(Message.raw("Available: " + available).color(COLOR_INFO));
        playerRef.sendMessage(Message.raw("Change it with /kslang <code> (e.g. /kslang de-DE), "
                + "or /kslang auto to follow your game language.").color(COLOR_INFO));
        String settingsCommand = System.getProperty(SETTINGS_COMMAND_PROPERTY);
        // The settings hint is sent only when the property is present and not blank.
        if (settingsCommand != null && !settingsCommand.isBlank()) {
            playerRef.sendMessage(Message.raw("Or open the settings window: "
                    + settingsCommand).color(COLOR_INFO));
        }
    }

    /** Render a language tag as {@code Name (tag)}, or just the tag when the name equals the tag. */
    private static String describe(String tag, String name) {
        // For example, ("de-DE","Deutsch") gives "Deutsch (de-DE)". An unsupported current tag
        // reaches this method as (tag, tag) through getOrDefault, so only the tag is printed. The
        // name must not be null.
        return name.equals(tag) ? tag : name + " (" + tag + ")";
    }

}
