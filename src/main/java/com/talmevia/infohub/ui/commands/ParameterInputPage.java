/*
 * Collects up to four text values for a chat command in a Hytale interactive page and then runs
 * that command. It works in one of two modes. Given a command name and parameter definitions, it
 * appends the filled values after the name. Given a template, it makes one required parameter per
 * {name} placeholder and substitutes the entered values in order. build shows one input row per
 * parameter and binds each field's value changes and the execute button. handleDataEvent stores
 * incoming values in paramValues and, on execute, builds the command, closes the page and
 * dispatches it.
 */
package com.talmevia.infohub.ui.commands;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.kslang.KsLang;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class ParameterInputPage extends InteractiveCustomUIPage<ParameterInputPage.PageEventData> {
    private static final int MAX_PARAMS = 4;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final String commandName;
    private final List<ParameterDef> parameters;
    private final String templateCommand;

    /**
     * Slot i holds the latest value received for input i and stays null until that field first
     * changes; it persists across events, so fields edited earlier still count when execute
     * arrives.
     */
    private final String[] paramValues = new String[MAX_PARAMS];

    public static class ParameterDef {
        public final String name;
        public final String description;
        public final String placeholder;
        public final boolean required;
        public final String type;

        /**
         * Shorthand with no placeholder text and type "string".
         */
        public ParameterDef(String name, String description, boolean required) {
            this(name, description, null, required, "string");
        }

        public ParameterDef(String name, String description, String placeholder, boolean required, String type) {
            this.name = name;
            this.description = description;
            this.placeholder = placeholder;
            this.required = required;
            this.type = type;
        }
    }

    /**
     * Direct mode: templateCommand stays null, which selects the name-plus-arguments branch in
     * executeWithParams; a null list becomes empty, so every row is hidden and execute runs the
     * bare name.
     */
    public ParameterInputPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef, String commandName, List<ParameterDef> parameters) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.commandName = commandName;
        this.parameters = parameters != null ? parameters : new ArrayList<>();
        this.templateCommand = null;
    }

    /**
     * Template mode: commandName is the template minus one leading slash and is used only for the
     * title, so "/warp {place}" shows "/WARP {PLACE}" and yields one parameter named place.
     */
    public ParameterInputPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef, String templateCommand) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.templateCommand = templateCommand;
        this.commandName = templateCommand.startsWith("/") ? templateCommand.substring(1) : templateCommand;
        this.parameters = parseTemplatePlaceholders(templateCommand);
    }

    /**
     * Captures the text between braces; "{}" does not match because at least one non-brace
     * character is required.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([^}]+)\\}");

    /**
     * Each match becomes a required string parameter whose name doubles as placeholder text;
     * repeated names produce separate entries, so "/tp {x} {x}" gives two parameters.
     */
    public static List<ParameterDef> parseTemplatePlaceholders(String template) {
        List<ParameterDef> params = new ArrayList<>();
        var m = PLACEHOLDER_PATTERN.matcher(template);
        while (m.find()) {
            String name = m.group(1);
            params.add(new ParameterDef(name, null, name, true, "string"));
        }
        return params;
    }

    public static boolean hasPlaceholders(String command) {
        return command != null && PLACEHOLDER_PATTERN.matcher(command).find();
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
        ui.append("Pages/InfoHub/Commands/ParameterInput.ui");

        ui.set("#Title #TitleLabel.Text", ("/" + commandName).toUpperCase());
        ui.set("#CommandDesc.Text", plugin.translate("commands.param_input_desc"));

        // Walks all four slots so that rows without a parameter are hidden explicitly.
        for (int i = 0; i < MAX_PARAMS; i++) {
            String entryId = "#ParamsContainer #Param" + i;
            if (i < parameters.size()) {
                ParameterDef param = parameters.get(i);
                ui.set(entryId + ".Visible", true);
                ui.set(entryId + " #ParamLabel.Text", param.name + (param.required ? " *" : ""));
                ui.set(entryId + " #ParamDesc.Text", param.description != null ? param.description : "");
                ui.set("#ParamInput" + i + ".PlaceholderText", param.placeholder != null ? param.placeholder : "");

                // Sends the field's current value under the key "@Param"+i, which the codec
                // decodes into the matching paramN field.
                events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ParamInput" + i,
                    EventData.of("@Param" + i, "#ParamInput" + i + ".Value"),
                    false);
            } else {
                ui.set(entryId + ".Visible", false);
            }
        }

        ui.set("#ExecuteButton.Text", plugin.translate("commands.execute"));
        bindEvents(events);
        });
    }

    /**
     * The execute event carries only the action, so it depends on values already captured by
     * earlier ValueChanged events.
     */
    private void bindEvents(UIEventBuilder events) {
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ExecuteButton",
            EventData.of("Action", "execute"),
            false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
        // Only non-null fields overwrite, so an event carrying a single field leaves the other
        // slots intact.
        if (data.param0 != null) paramValues[0] = data.param0;

        if (data.param1 != null) paramValues[1] = data.param1;

        if (data.param2 != null) paramValues[2] = data.param2;

        if (data.param3 != null) paramValues[3] = data.param3;

        // Values are stored before the action check, so an event carrying both a value and the
        // action uses the new value.
        if ("execute".equals(data.action)) {
            executeWithParams();
        }
        });
    }

    private void executeWithParams() {
        if (templateCommand != null) {
            // Replace {name} placeholders sequentially with paramValues[0..n]
            var m = PLACEHOLDER_PATTERN.matcher(templateCommand);
            StringBuffer sb = new StringBuffer();
            int paramIdx = 0;
            // Placeholders are filled by position, not by name. For "/give {p} {i}" with values
            // Bob and sword, the result is "/give Bob sword". Placeholders past the fourth are not
            // replaced and are kept verbatim by appendTail.
            while (m.find()) {
                if (paramIdx < paramValues.length) {
                    String value = paramValues[paramIdx++];
                    // Returning before close() keeps the page open; an empty or never-edited field
                    // cancels the whole run without feedback.
                    if (value == null || value.isEmpty()) return; // required field missing
                    // quoteReplacement keeps $ and \ in user text literal instead of treating them
                    // as group references.
                    m.appendReplacement(sb, Matcher.quoteReplacement(value));
                }
            }
            m.appendTail(sb);
            String cmd = sb.toString();
            String finalCmd = cmd.startsWith("/") ? cmd.substring(1) : cmd;
            close();
            // Runs later on the world's executor, and any exception from the command is discarded.
            player.getWorld().execute(() -> {
                try {
                    CommandManager.get().handleCommand(player.getPlayerRef(), finalCmd);
                } catch (Exception ignored) {}
            });
        } else {
            // Empty optional values are skipped without a gap, so later values shift left. With an
            // optional a and a required b, the values ["", "x"] give "name x".
            StringBuilder cmd = new StringBuilder(commandName);
            for (int i = 0; i < parameters.size(); i++) {
                String value = paramValues[i];
                if (value != null && !value.isEmpty()) {
                    cmd.append(" ").append(value);
                } else if (parameters.get(i).required) {
                    return;
                }
            }
            close();
            // This branch goes through the plugin's command execution service rather than
            // CommandManager.
            plugin.getCommandExecutionService().execute(player, cmd.toString());
        }
    }

    /**
     * Decoded event payload; each field is null when its key is absent from the event.
     */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.<PageEventData>builder(
                PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>("@Param0", Codec.STRING), (d, v) -> d.param0 = v, d -> d.param0)
            .addField(new KeyedCodec<>("@Param1", Codec.STRING), (d, v) -> d.param1 = v, d -> d.param1)
            .addField(new KeyedCodec<>("@Param2", Codec.STRING), (d, v) -> d.param2 = v, d -> d.param2)
            .addField(new KeyedCodec<>("@Param3", Codec.STRING), (d, v) -> d.param3 = v, d -> d.param3)
            .build();

        private String action;
        private String param0;
        private String param1;
        private String param2;
        private String param3;
    }
}
