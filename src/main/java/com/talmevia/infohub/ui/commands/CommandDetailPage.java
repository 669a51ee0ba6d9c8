/*
 * Shows one command's details in a custom UI page: the title, description, aliases, permission, an
 * execute button and a paged list of the subcommands this player has permission for. build loads
 * the command info once and fills the layout. handleDataEvent decodes each click through
 * PageEventData and routes it to back navigation, a sidebar quick action, paging or execution.
 * Paging changes currentPage and sends a partial update that rebuilds only the subcommand slots
 * and bindings. Execution opens a ParameterInputPage when parameters can be found, and otherwise
 * runs the command directly. commandInfo and subCommands are filled in by build and read by every
 * later handler.
 */
package com.talmevia.infohub.ui.commands;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.service.CommandDiscoveryService;
import com.talmevia.infohub.ui.SidebarHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Page for viewing command details and executing.
 */
public class CommandDetailPage extends InteractiveCustomUIPage<CommandDetailPage.PageEventData> {

    /**
     * Number of subcommand slots on one page; buildSubCommandList addresses the ids #SubCmd0
     * through #SubCmd3, one per index below this value.
     */
    private static final int SUBCMDS_PER_PAGE = 4;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;

    private final String commandName;
    /**
     * Filled in by build from the discovery service, and left null when no command has
     * commandName; event handlers read it later without fetching it again.
     */
    private CommandDiscoveryService.CommandInfo commandInfo;
    /**
     * The permitted subcommands, kept in the iteration order of the info's subcommand map values;
     * stays null until build has found the command, which findListedSubCommand guards against.
     */
    private List<CommandDiscoveryService.CommandInfo> subCommands;

    /**
     * Zero-based index of the visible subcommand page. handleDataEvent changes it, and
     * buildSubCommandList pulls it back to the last page when it runs past the end.
     */
    private int currentPage = 0;

    public CommandDetailPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef, String commandName) {
        // Events from this page's bindings are decoded with PageEventData.CODEC before
        // handleDataEvent receives them.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.commandName = commandName;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // The whole build runs inside KsLang.run for this player's ref, so every translate call
        // below happens within that call.
        KsLang.run(playerRef, () -> {

        ui.append("Pages/InfoHub/InfoHubLayout.ui");

        // Get command info
        commandInfo = plugin.getCommandDiscoveryService().getCommand(commandName);
        // When the command is unknown, only the title is set; returning here skips the content,
        // the back button, the sidebars and all event bindings.
        if (commandInfo == null) {
            ui.set("#MainContent #Title #TitleLabel.Text", plugin.translate("commands.not_found"));
            return;
        }

        // Initialize subcommands (filtered by permission)
        subCommands = commandInfo.getSubCommands().values().stream()
                .filter(cmd -> cmd.hasPermission(player.getPlayerRef()))
                .collect(Collectors.toCollection(ArrayList::new));

        // Set title with /
        ui.set("#MainContent #Title #TitleLabel.Text", ("/" + commandInfo.getName()).toUpperCase());

        // Load command detail content
        ui.append("#MainContent #Content", "Pages/InfoHub/Commands/CommandDetailContent.ui");

        // Build command info
        ui.set("#MainContent #Content #DescriptionLabel.Text", commandInfo.getDescription());

        // Aliases
        String aliases = commandInfo.getAliasesString();
        // An empty alias string means the command has no aliases, and the section is hidden rather
        // than shown blank.
        if (!aliases.isEmpty()) {
            ui.set("#MainContent #Content #AliasSection.Visible", true);
            ui.set("#MainContent #Content #AliasValue.Text", aliases);
        } else {
            ui.set("#MainContent #Content #AliasSection.Visible", false);
        }

        // Required permission
        String permission = commandInfo.getPermission();
        // The permission is shown only if it is non-null and non-empty and the commands settings
        // enable showPermissions; otherwise the section is hidden.
        if (permission != null && !permission.isEmpty() &&
            plugin.getPluginConfig().getCommandsConfig().settings.showPermissions) {
            ui.set("#MainContent #Content #PermissionSection.Visible", true);
            ui.set("#MainContent #Content #PermissionValue.Text", permission);
        } else {
            ui.set("#MainContent #Content #PermissionSection.Visible", false);
        }

        // Execute buttons
        boolean executionEnabled = plugin.getPluginConfig().getCommandsConfig().execution.enabled;
        // Visibility follows execution.enabled, and bindEvents binds this button under the same
        // flag, so a hidden button also has no binding.
        ui.set("#MainContent #Content #ExecuteSection #ExecuteButton.Visible", executionEnabled);
        ui.set("#MainContent #Content #ExecuteSection #ExecuteButton.Text", plugin.translate("commands.execute"));

        // Subcommands section
        if (commandInfo.hasSubCommands()) {
            // hasSubCommands checks the unfiltered map, but the count uses the permission-filtered
            // list: with 3 subcommands of which the player may use 2, the title ends in "(2)".
            ui.set("#MainContent #Content #SubCommandsSection.Visible", true);
            ui.set("#MainContent #Content #SubCommandsTitle.Text", plugin.translate("commands.subcommands") + " (" + subCommands.size() + ")");
            buildSubCommandList(ui, events);
        } else {
            ui.set("#MainContent #Content #SubCommandsSection.Visible", false);
        }

        // Setup back button and sidebars
        SidebarHelper.setupBackButton(plugin, ui, events, true, "commands");
        SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

        // Called after buildSubCommandList, because the prev/next bindings depend on currentPage,
        // which that method may have clamped.
        bindEvents(events);
        });
    }

    private void buildSubCommandList(UICommandBuilder ui, UIEventBuilder events) {
        // Rounds up, so 9 subcommands give ceil(9 / 4) = 3 pages. An empty list gives 0 pages,
        // skips the clamp, and every slot below is hidden.
        int totalPages = (int) Math.ceil((double) subCommands.size() / SUBCMDS_PER_PAGE);
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }

        // On page 2 with 9 subcommands the start is 8: slot 0 shows index 8 and slots 1 to 3 are
        // hidden.
        int startIndex = currentPage * SUBCMDS_PER_PAGE;

        boolean executionEnabled = plugin.getPluginConfig().getCommandsConfig().execution.enabled;

        for (int i = 0; i < SUBCMDS_PER_PAGE; i++) {
            String entryId = "#MainContent #Content #SubCommandsSection #SubCmd" + i;
            int dataIndex = startIndex + i;

            if (dataIndex < subCommands.size()) {
                CommandDiscoveryService.CommandInfo subCmd = subCommands.get(dataIndex);
                ui.set(entryId + ".Visible", true);
                // The parent name is prefixed to the subcommand, so subcommand "set" under "home"
                // shows as "/home set".
                ui.set(entryId + " #SubCmdName.Text", "/" + commandInfo.getName() + " " + subCmd.getName());
                ui.set(entryId + " #SubCmdDesc.Text", truncate(subCmd.getDescription(), 50));
                ui.set(entryId + " #ExecuteButton.Visible", executionEnabled);

                // Clicking anywhere on the row sends the subcommand name under the SubCommand key.
                events.addEventBinding(CustomUIEventBindingType.Activating,
                    entryId,
                    EventData.of("SubCommand", subCmd.getName()),
                    false);

                // The row's execute button is bound only when execution is enabled; it sends the
                // name under ExecuteSub, which handleDataEvent checks against the permitted list
                // before running anything.
                if (executionEnabled) {
                    events.addEventBinding(CustomUIEventBindingType.Activating,
                        entryId + " #ExecuteButton",
                        EventData.of("ExecuteSub", subCmd.getName()),
                        false);
                }
            } else {
                ui.set(entryId + ".Visible", false);
            }
        }

        // Subcommands pagination
        ui.set("#MainContent #Content #SubCommandsSection #SubPagination #SubPrevButton.Visible", currentPage > 0);
        // Next is shown only before the last page: on page index 1 of 3 pages, 1 < 2, so it is
        // visible. Both prev and next are hidden when there is at most one page.
        ui.set("#MainContent #Content #SubCommandsSection #SubPagination #SubNextButton.Visible", currentPage < totalPages - 1);
        ui.set("#MainContent #Content #SubCommandsSection #SubPagination #SubPageInfo.Visible", totalPages > 1);
        // Math.max keeps the total at least 1, so an empty list reads as page 1 of 1 instead of 1
        // of 0.
        ui.set("#MainContent #Content #SubCommandsSection #SubPagination #SubPageInfo.Text",
            plugin.translate("nav.page").replace("{current}", String.valueOf(currentPage + 1)).replace("{total}", String.valueOf(Math.max(1, totalPages))));
    }

    /**
     * Binds the main execute button and the prev/next buttons. The prev/next conditions match the
     * visibility rules in buildSubCommandList, so only visible buttons get a binding.
     */
    private void bindEvents(UIEventBuilder events) {
        boolean executionEnabled = plugin.getPluginConfig().getCommandsConfig().execution.enabled;

        // Main execute button
        if (executionEnabled) {
            events.addEventBinding(CustomUIEventBindingType.Activating,
                "#MainContent #Content #ExecuteSection #ExecuteButton",
                EventData.of("Action", "execute"),
                false);
        }

        // Subcommands pagination
        if (commandInfo != null && commandInfo.hasSubCommands()) {
            // The same rounded-up page count as buildSubCommandList, computed after that method's
            // clamp has been applied to currentPage.
            int totalPages = (int) Math.ceil((double) subCommands.size() / SUBCMDS_PER_PAGE);

            if (currentPage > 0) {
                events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#MainContent #Content #SubCommandsSection #SubPagination #SubPrevButton",
                    EventData.of("Action", "prev"),
                    false);
            }

            if (currentPage < totalPages - 1) {
                events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#MainContent #Content #SubCommandsSection #SubPagination #SubNextButton",
                    EventData.of("Action", "next"),
                    false);
            }
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        // The checks below run in a fixed order and the first match returns, so an event carrying
        // BackTo is handled as navigation even if other fields are also set.
        KsLang.run(playerRef, () -> {

        // Handle back navigation (dynamic backTo field)
        if (data.backTo != null) {
            // Returns right after navigating, so no paging or execution follows in the same event.
            navigateBack(data.backTo, ref, store);
            return;
        }

        // Handle quick-access sidebar commands
        if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
            SidebarHelper.executeQuickAction(player, data.quickCmd);
            return;
        }

        // Handle pagination
        if ("prev".equals(data.action) && currentPage > 0) {
            currentPage--;
            refreshUI();
            return;
        }

        if ("next".equals(data.action)) {
            // Next is not bounded here; refreshUI calls buildSubCommandList, which pulls an index
            // past the end back to the last page.
            currentPage++;
            refreshUI();
            return;
        }

        // Handle main execute
        if ("execute".equals(data.action)) {
            // The main button runs commandName as the page was opened with, not the upper-cased
            // title.
            executeCommand(commandName, ref, store);
            return;
        }

        // Handle subcommand execute
        if (data.executeSub != null) {
            // Only names present in the permission-filtered list are executed, so a subcommand
            // name outside that list is ignored.
            if (isListedSubCommand(data.executeSub)) {
                executeCommand(commandName + " " + data.executeSub, ref, store);
            }
            return;
        }

        // Subcommand clicks currently trigger no action
        if (data.subCommand != null) {
        }
        });
    }

    private boolean isListedSubCommand(String name) {
        return findListedSubCommand(name) != null;
    }

    /**
     * Navigates back to the specified target page.
     */
    private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Only the "commands" target opens a page, the command categories page; any other target
        // leaves this page as it is.
        if ("commands".equals(target)) {
            CommandCategoriesPage page = new CommandCategoriesPage(plugin, player, playerRef);
            player.getPageManager().openCustomPage(ref, store, page);
        }
    }

    /**
     * Linear, case-sensitive search of the filtered list by exact name, returning null when build
     * never filled the list or the name is absent.
     */
    private CommandDiscoveryService.CommandInfo findListedSubCommand(String name) {
        if (subCommands == null) return null;
        for (CommandDiscoveryService.CommandInfo cmd : subCommands) {
            if (name.equals(cmd.getName())) return cmd;
        }
        return null;
    }

    private void executeCommand(String command, Ref<EntityStore> ref, Store<EntityStore> store) {
        // command is either commandName itself or "commandName sub" as built in handleDataEvent;
        // skipping the name plus one space leaves the subcommand, e.g. "home set" with commandName
        // "home" gives substring(5) = "set".
        CommandDiscoveryService.CommandInfo info = command.equals(commandName) ? commandInfo
                : findListedSubCommand(command.substring(commandName.length() + 1));
        // Use the argument info from CommandInfo
        if (info != null && info.hasRequiredArguments()) {
            List<ParameterInputPage.ParameterDef> params = new ArrayList<>();
            for (CommandDiscoveryService.ArgumentInfo arg : info.getRequiredArguments()) {
                String placeholder = generatePlaceholder(arg.name);
                // An argument's own description is preferred; only a null one is replaced by the
                // name-based text.
                String description = arg.description != null ? arg.description
                        : generateDescription(arg.name, arg.required);
                params.add(new ParameterInputPage.ParameterDef(
                        arg.name, description, placeholder, arg.required, guessType(arg.name)));
            }

            // If hasRequiredArguments is true but the list is empty, no page opens here and
            // control falls through to the usage check.
            if (!params.isEmpty()) {
                ParameterInputPage paramPage = new ParameterInputPage(
                        plugin, player, playerRef, command, params
                );
                player.getPageManager().openCustomPage(ref, store, paramPage);
                return;
            }
        }

        // Fallback: Check usage pattern for parameters
        String usage = info != null ? info.getUsage() : null;
        // The usage fallback runs only when the usage string contains an opening angle or square
        // bracket.
        if (usage != null && !usage.isEmpty() && (usage.contains("<") || usage.contains("["))) {
            // Parse usage to extract parameter names
            List<ParameterInputPage.ParameterDef> params = parseUsageToParams(usage);
            if (!params.isEmpty()) {
                ParameterInputPage paramPage = new ParameterInputPage(
                        plugin, player, playerRef, command, params
                );
                player.getPageManager().openCustomPage(ref, store, paramPage);
                return;
            }
        }

        // Execute directly without parameters
        plugin.getCommandExecutionService().execute(player, command);
    }

    /**
     * Parses a usage pattern to extract parameter definitions.
     * Supports patterns like: /cmd <required> [optional] 
     */
    private List<ParameterInputPage.ParameterDef> parseUsageToParams(String usage) {
        List<ParameterInputPage.ParameterDef> params = new ArrayList<>();
        
        // Pattern to match <required> or [optional] parameters
        Pattern pattern = Pattern.compile("([<\\[])([^>\\]]+)([>\\]])");
        Matcher matcher = pattern.matcher(usage);
        
        while (matcher.find()) {
            String bracket = matcher.group(1);
            String name = matcher.group(2);
            // Only angle brackets mark a parameter as required; square brackets make it optional.
            boolean required = "<".equals(bracket);
            
            // Generate placeholder and description based on parameter name
            String placeholder = generatePlaceholder(name);
            String description = generateDescription(name, required);
            
            params.add(new ParameterInputPage.ParameterDef(
                    name, description, placeholder, required, guessType(name)
            ));
        }
        
        return params;
    }

    /**
     * Generates a placeholder example based on parameter name.
     */
    private String generatePlaceholder(String paramName) {
        // Checks are substring matches tried in order, and the first hit wins: "targetName"
        // returns the player placeholder, and "timeout" returns the time placeholder.
        String lower = paramName.toLowerCase();
        
        if (lower.contains("player") || lower.contains("target") || lower.contains("user")) {
            return plugin.translate("commands.placeholder.player");
        }
        if (lower.contains("time") || lower.contains("duration")) {
            return plugin.translate("commands.placeholder.time");
        }
        if (lower.contains("reason")) {
            return plugin.translate("commands.placeholder.reason");
        }
        if (lower.contains("message") || lower.contains("msg")) {
            return plugin.translate("commands.placeholder.message");
        }
        if (lower.contains("amount") || lower.contains("count") || lower.contains("number")) {
            return plugin.translate("commands.placeholder.number");
        }
        if (lower.contains("item")) {
            return plugin.translate("commands.placeholder.item");
        }
        if (lower.contains("world")) {
            return plugin.translate("commands.placeholder.world");
        }
        // Single-letter checks match any name containing x, y or z that earlier checks missed,
        // e.g. "posX" lower-cases to "posx" and gets the coordinate placeholder.
        if (lower.contains("x") || lower.contains("y") || lower.contains("z")) {
            return plugin.translate("commands.placeholder.coordinate");
        }
        if (lower.contains("command") || lower.contains("cmd")) {
            return plugin.translate("commands.placeholder.command");
        }
        if (lower.contains("permission") || lower.contains("perm")) {
            return plugin.translate("commands.placeholder.permission");
        }
        
        // Unmatched names fill the {name} token of the default text with the original, not
        // lower-cased, name.
        return plugin.translate("commands.placeholder.default").replace("{name}", paramName);
    }

    /**
     * Generates a description based on parameter name.
     */
    private String generateDescription(String paramName, boolean required) {
        String lower = paramName.toLowerCase();
        // The required or optional text is appended after a space to each description below.
        String reqText = required ? plugin.translate("commands.param.required") : plugin.translate("commands.param.optional");
        
        if (lower.contains("player") || lower.contains("target")) {
            return plugin.translate("commands.param.player") + " " + reqText;
        }
        if (lower.contains("time") || lower.contains("duration")) {
            return plugin.translate("commands.param.duration") + " " + reqText;
        }
        if (lower.contains("reason")) {
            return plugin.translate("commands.param.reason") + " " + reqText;
        }
        if (lower.contains("amount")) {
            return plugin.translate("commands.param.amount") + " " + reqText;
        }
        
        return plugin.translate("commands.param.default").replace("{name}", paramName) + " " + reqText;
    }

    /**
     * Guesses the type based on parameter name.
     */
    private String guessType(String paramName) {
        // Same substring, first-match order as the placeholder rules; for example "amount" and "x"
        // become number, and "reason" becomes string.
        String lower = paramName.toLowerCase();
        
        if (lower.contains("player") || lower.contains("target") || lower.contains("user")) {
            return "player";
        }
        if (lower.contains("amount") || lower.contains("count") || lower.contains("number") ||
            lower.contains("x") || lower.contains("y") || lower.contains("z")) {
            return "number";
        }
        
        return "string";
    }

    /**
     * Fresh builders hold only the subcommand slots, pagination and bindings, so the update sent
     * leaves the rest of the page as build produced it.
     */
    private void refreshUI() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        buildSubCommandList(ui, events);
        // Rebinds after the list rebuild, so the prev/next bindings use the clamped currentPage.
        bindEvents(events);

        sendUpdate(ui, events, false);
    }

    /**
     * Returns "" for null and adds an ellipsis inside the limit: a 60-character text with
     * maxLength 50 becomes 47 characters plus "...", 50 in all.
     */
    private String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 3) + "...";
    }

    /**
     * Event data class.
     */
    public static class PageEventData {
        /**
         * Maps each string key to one field. "Action", "SubCommand" and "ExecuteSub" are the keys
         * this class's bindings send with EventData.of.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING),
                (data, value) -> data.action = value,
                data -> data.action)
            .addField(new KeyedCodec<>("SubCommand", Codec.STRING),
                (data, value) -> data.subCommand = value,
                data -> data.subCommand)
            .addField(new KeyedCodec<>("ExecuteSub", Codec.STRING),
                (data, value) -> data.executeSub = value,
                data -> data.executeSub)
            .addField(new KeyedCodec<>("QuickCmd", Codec.STRING),
                (data, value) -> data.quickCmd = value,
                data -> data.quickCmd)
            .addField(new KeyedCodec<>("BackTo", Codec.STRING),
                (data, value) -> data.backTo = value,
                data -> data.backTo)
            .build();

        /**
         * Each field is set only through the codec; handleDataEvent tests them for null to tell
         * which kind of event arrived.
         */
        private String action;
        private String subCommand;
        private String executeSub;
        private String quickCmd;
        private String backTo;
    }
}
