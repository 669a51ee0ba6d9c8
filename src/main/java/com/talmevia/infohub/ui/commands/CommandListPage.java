/*
 * Builds and drives a paginated in-game page that lists the commands of one category, with search,
 * a details view and quick execution. build appends the layout, loads the category's commands into
 * the commands field, fills six fixed entry slots through buildCommandList and binds events.
 * handleDataEvent then works on the shared state (commands, currentPage, searchQuery): it
 * re-renders just the list through sendUpdate, or it opens another page. Because commands is first
 * assigned in build, build must run before any list event is handled. The quick-execute path runs
 * executeCommand, which either opens ParameterInputPage with parameters taken from argument
 * metadata or the usage string, or runs the command directly.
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
import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.service.CommandDiscoveryService;
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.IconUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Page listing commands in a category with pagination.
 */
public class CommandListPage extends InteractiveCustomUIPage<CommandListPage.PageEventData> {

    // 6 entries per page
    private static final int DEFAULT_ITEMS_PER_PAGE = 6;
    /**
     * Both loops in this class address exactly this many slots, #Command0 through #Command5, so it
     * also caps the configured page size.
     */
    private static final int MAX_ITEMS_PER_PAGE = 6;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final String categoryId;

    /**
     * Assigned in build from the discovery service. filterCommands and resolveCommandBySlot read
     * it, so they depend on build having run first.
     */
    private List<CommandDiscoveryService.CommandInfo> commands;
    /**
     * Zero-based page index. It can run past the last page (see the next action), and
     * buildCommandList clamps it back.
     */
    private int currentPage = 0;
    /**
     * Holds the trimmed text from the search box; an empty value means no filtering.
     */
    private String searchQuery = "";

    /**
     * Keeps the configured page size between 1 and 6. For example, 10 gives 6, 4 gives 4, and 0 or
     * a negative value falls back to 6.
     */
    private int getItemsPerPage() {
        int configured = plugin.getPluginConfig().getMainConfig().display.itemsPerPage;
        if (configured <= 0) return DEFAULT_ITEMS_PER_PAGE;
        return Math.min(configured, MAX_ITEMS_PER_PAGE);
    }

    public CommandListPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef, String categoryId) {
        // The codec passed here turns each client event payload into a PageEventData for
        // handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.categoryId = categoryId;
    }

    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events,
            @Nonnull Store<EntityStore> store
    ) {
        // Order matters here. CommandListContent.ui must be appended under #Content before the
        // search header and list selectors are set, and commands must be loaded before the count
        // label and buildCommandList use it.
        KsLang.run(playerRef, () -> {

            // Load main layout
            ui.append("Pages/InfoHub/InfoHubLayout.ui");

            // Load commands
            commands = plugin.getCommandDiscoveryService().getCommandsInCategory(categoryId, player.getPlayerRef());

            // Find category name
            String categoryName = getCategoryName();

            // Category title (uppercase)
            ui.set("#MainContent #Title #TitleLabel.Text", categoryName.toUpperCase());

            // Load command list content into the container
            ui.append("#MainContent #Content", "Pages/InfoHub/Commands/CommandListContent.ui");

            // Set command count
            ui.set("#MainContent #Content #SearchHeader #CommandCount.Text",
                plugin.translate("commands.count").replace("{count}", String.valueOf(commands.size())));

            // Search placeholder
            ui.set("#MainContent #Content #SearchHeader #SearchBox.PlaceholderText", plugin.translate("hub.search.placeholder"));

            // Build command entries
            buildCommandList(ui);

            // Sidebar buttons and quick access
            SidebarHelper.setupBackButton(plugin, ui, events, true, "commands");
            // The back button is given the target "commands", and navigateBack resolves that
            // target when a BackTo value arrives.
            SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

            // Bind all events
            bindEvents(events);
        });
    }

    /**
     * The first configured category whose id matches wins. If none matches, the id "uncategorized"
     * maps to the configured uncategorized name, and any other id is shown raw; for example,
     * "admin" with no definition is displayed as "admin".
     */
    private String getCategoryName() {
        for (CommandsConfig.CategoryDefinition cat : plugin.getPluginConfig().getCommandsConfig().categories) {
            if (cat.id.equals(categoryId)) {
                return cat.name;
            }
        }
        if ("uncategorized".equals(categoryId)) {
            return plugin.getPluginConfig().getCommandsConfig().uncategorized.name;
        }
        return categoryId;
    }

    /**
     * The icon depends on the page's category, not on the command. So when that category defines
     * an icon, every entry shows the same normalized icon. Without one, commands with sub-commands
     * get Deco_Book and the rest get Deco_Scroll.
     */
    private String getCommandIcon(CommandDiscoveryService.CommandInfo cmd) {
        // Check category icon first
        for (CommandsConfig.CategoryDefinition cat : plugin.getPluginConfig().getCommandsConfig().categories) {
            if (cat.id.equals(categoryId) && cat.icon != null && !cat.icon.isEmpty()) {
                return IconUtils.normalize(cat.icon, "Deco_Scroll");
            }
        }
        // Default icons based on command type
        if (cmd.hasSubCommands()) {
            return "Deco_Book";
        }
        return "Deco_Scroll";
    }

    /**
     * Worked case: 13 matches at 6 per page gives ceil(13/6) = 3 pages. Page index 2 starts at 12,
     * shows one entry in slot 0 and hides slots 1 to 5.
     */
    private void buildCommandList(UICommandBuilder ui) {
        List<CommandDiscoveryService.CommandInfo> filtered = filterCommands();
        int itemsPerPage = getItemsPerPage();
        int totalPages = (int) Math.ceil((double) filtered.size() / itemsPerPage);

        // Pulls the page back after a search shrinks the list or "next" overshoots. When there are
        // no matches, totalPages is 0 and no clamp happens, but every slot is hidden anyway.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }

        int startIndex = currentPage * itemsPerPage;

        boolean executionEnabled = plugin.getPluginConfig().getCommandsConfig().execution.enabled;

        // Update ALL command slots (visible and invisible)
        for (int i = 0; i < MAX_ITEMS_PER_PAGE; i++) {
            // Every slot is written on each render, so an entry shown on an earlier page is hidden
            // again when the new page has fewer items.
            String entryId = "#MainContent #Content #CommandsList #Command" + i;
            int dataIndex = startIndex + i;

            // A slot is filled only when it lies within the configured page size and there is
            // still data left at its index.
            if (i < itemsPerPage && dataIndex < filtered.size()) {
                // Visible command slot
                CommandDiscoveryService.CommandInfo cmd = filtered.get(dataIndex);
                ui.set(entryId + ".Visible", true);

                // Command icon
                String icon = getCommandIcon(cmd);
                ui.set(entryId + " #Icon.ItemId", icon);

                // Command name with slash prefix
                ui.set(entryId + " #CmdName.Text", "/" + cmd.getName());

                // Description (truncated)
                String desc = truncate(cmd.getDescription(), 60);
                // Descriptions longer than 60 characters are cut to 57 characters plus "...".
                ui.set(entryId + " #CmdDesc.Text", desc);

                // Aliases
                String aliases = cmd.getAliasesString();
                // The alias label is both shown and hidden explicitly, because slots are reused
                // between pages and would otherwise keep the previous command's state.
                if (!aliases.isEmpty()) {
                    ui.set(entryId + " #AliasLabel.Visible", true);
                    ui.set(entryId + " #AliasLabel.Text", plugin.translate("commands.aliases") + ": " + aliases);
                } else {
                    ui.set(entryId + " #AliasLabel.Visible", false);
                }

                // Sub-command indicator
                if (cmd.hasSubCommands()) {
                    ui.set(entryId + " #SubCmdIndicator.Visible", true);
                    ui.set(entryId + " #SubCmdCount.Text",
                        cmd.getSubCommands().size() + " " + plugin.translate("commands.subcommands"));
                } else {
                    ui.set(entryId + " #SubCmdIndicator.Visible", false);
                }

                // Execute button - visible only if execution is enabled AND no subcommands
                boolean showExecute = executionEnabled && !cmd.hasSubCommands();
                // The button is hidden for commands with sub-commands, even when execution is
                // enabled. The exec_ binding also exists only while execution is enabled.
                ui.set(entryId + " #ExecuteButton.Visible", showExecute);
                ui.set(entryId + " #ExecuteButton.Text", plugin.translate("commands.run"));
            } else {
                // Hide invisible slots
                ui.set(entryId + ".Visible", false);
            }
        }

        // Show previous/next buttons based on page
        ui.set("#MainContent #Content #Pagination #PrevButton.Visible", currentPage > 0);
        // When there are zero pages, totalPages - 1 is -1, so the next button stays hidden.
        ui.set("#MainContent #Content #Pagination #NextButton.Visible", currentPage < totalPages - 1);

        // Update page info
        ui.set("#MainContent #Content #Pagination #PageInfo.Visible", totalPages > 1);
        // The page label is hidden for a single page but its text is still set. The total shown is
        // at least 1, so zero matches reads as page 1 of 1.
        ui.set("#MainContent #Content #Pagination #PageInfo.Text",
            plugin.translate("nav.page").replace("{current}", String.valueOf(currentPage + 1)).replace("{total}", String.valueOf(Math.max(1, totalPages))));

        // Set Prev/Next button text
        ui.set("#MainContent #Content #Pagination #PrevButton.Text", "< " + plugin.translate("nav.prev"));
        ui.set("#MainContent #Content #Pagination #NextButton.Text", plugin.translate("nav.next") + " >");
    }

    /**
     * With no query, the shared list itself is returned. Otherwise the query is lowercased and
     * matching is left to CommandInfo.matches, and the result is a new list.
     */
    private List<CommandDiscoveryService.CommandInfo> filterCommands() {
        if (searchQuery == null || searchQuery.isEmpty()) {
            return commands;
        }
        String query = searchQuery.toLowerCase();
        return commands.stream()
            .filter(c -> c.matches(query))
            .toList();
    }

    private void bindEvents(UIEventBuilder events) {
        // Search box real-time
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#MainContent #Content #SearchHeader #SearchBox",
            EventData.of("@Search", "#MainContent #Content #SearchHeader #SearchBox.Value"),
            false
        );

        // Check if command execution is enabled
        boolean executionEnabled = plugin.getPluginConfig().getCommandsConfig().execution.enabled;

        // Per-command bindings (all fixed slots)
        for (int i = 0; i < MAX_ITEMS_PER_PAGE; i++) {
            String entryId = "#MainContent #Content #CommandsList #Command" + i;

            // Click on command entry to view details
            events.addEventBinding(
                CustomUIEventBindingType.Activating,
                entryId,
                EventData.of("Action", "cmd_" + i),
                false
            );

            // Quick execute button - clicking this runs the command directly
            if (executionEnabled) {
                // Whether execution is enabled is read when the page is built, so a config change
                // only takes effect after the page is rebuilt.
                events.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    entryId + " #ExecuteButton",
                    EventData.of("Action", "exec_" + i),
                    false
                );
            }
        }

        // Navigation buttons
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#MainContent #Content #Pagination #PrevButton",
            EventData.of("Action", "prev"),
            false
        );
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#MainContent #Content #Pagination #NextButton",
            EventData.of("Action", "next"),
            false
        );
    }

    /**
     * The checks run in a fixed order: BackTo, then QuickCmd, then search, then Action. Only the
     * first field present is handled, and each branch returns.
     */
    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull PageEventData data
    ) {
        KsLang.run(playerRef, () -> {

            // Back/navigation buttons
            if (data.backTo != null) {
                navigateBack(data.backTo, ref, store);
                return;
            }

            // Quick access action
            if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
                SidebarHelper.executeQuickAction(player, data.quickCmd);
                return;
            }

            // Search query update
            if (data.searchQuery != null) {
                // A new query always resets to the first page. Only the list elements are rebuilt
                // and sent, not the whole layout.
                searchQuery = data.searchQuery.trim();
                currentPage = 0;
                UICommandBuilder ui = new UICommandBuilder();
                buildCommandList(ui);
                sendUpdate(ui, false);
                return;
            }

            // Action handling
            if (data.action != null) {
                // At page 0, "prev" matches none of the branches below, so the event is ignored.
                if ("prev".equals(data.action) && currentPage > 0) {
                    currentPage--;
                    UICommandBuilder ui = new UICommandBuilder();
                    buildCommandList(ui);
                    sendUpdate(ui, false);
                    return;
                }
                if ("next".equals(data.action)) {
                    // No upper bound is checked here; buildCommandList clamps currentPage back to
                    // the last page when it renders.
                    currentPage++;
                    UICommandBuilder ui = new UICommandBuilder();
                    buildCommandList(ui);
                    sendUpdate(ui, false);
                    return;
                }
                if (data.action.startsWith("cmd_")) {
                    // substring(4) strips the "cmd_" prefix, so "cmd_3" gives slot 3.
                    int slotIndex = Integer.parseInt(data.action.substring(4));
                    CommandDiscoveryService.CommandInfo cmd = resolveCommandBySlot(slotIndex);
                    if (cmd != null) {
                        // Open command detail page
                        CommandDetailPage detailPage = new CommandDetailPage(plugin, player, playerRef, cmd.getName());
                        // The detail page receives only the command name, not the CommandInfo
                        // object.
                        player.getPageManager().openCustomPage(ref, store, detailPage);
                    }
                    return;
                }
                if (data.action.startsWith("exec_")) {
                    // Quick execute - run command directly
                    int slotIndex = Integer.parseInt(data.action.substring(5));
                    // substring(5) strips the "exec_" prefix, so "exec_2" gives slot 2.
                    CommandDiscoveryService.CommandInfo cmd = resolveCommandBySlot(slotIndex);
                    if (cmd != null) {
                        // executeCommand looks the command up again by its name rather than
                        // reusing the resolved object.
                        executeCommand(cmd.getName(), ref, store);
                    }
                    return;
                }
            }
        });
    }

    /**
     * Navigate back to the specified target page.
     */
    private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Only the "commands" target opens a page; any other value does nothing.
        if ("commands".equals(target)) {
            CommandCategoriesPage page = new CommandCategoriesPage(plugin, player, playerRef);
            player.getPageManager().openCustomPage(ref, store, page);
        }
    }

    /**
     * Execute a command - either run directly or show parameter input dialog.
     */
    private void executeCommand(String commandName, Ref<EntityStore> ref, Store<EntityStore> store) {
        // First check for structured arguments
        CommandDiscoveryService.CommandInfo cmdInfo = plugin.getCommandDiscoveryService().getCommand(commandName);

        // Structured argument metadata takes priority over the usage string. Each required
        // argument becomes a ParameterDef, using its own description when one is given and a
        // generated one otherwise.
        if (cmdInfo != null && cmdInfo.hasRequiredArguments()) {
            // Convert ArgumentInfo to ParameterDef for the input page
            List<ParameterInputPage.ParameterDef> params = new ArrayList<>();
            for (CommandDiscoveryService.ArgumentInfo arg : cmdInfo.getRequiredArguments()) {
                String placeholder = generatePlaceholder(arg.name);
                String description = arg.description != null ? arg.description : generateDescription(arg.name, arg.required);
                params.add(new ParameterInputPage.ParameterDef(
                    arg.name,
                    description,
                    placeholder,
                    arg.required,
                    guessType(arg.name)
                ));
            }
            // An empty argument list does not stop the flow; it falls through to usage parsing
            // below.
            if (!params.isEmpty()) {
                ParameterInputPage paramPage = new ParameterInputPage(plugin, player, playerRef, commandName, params);
                player.getPageManager().openCustomPage(ref, store, paramPage);
                return;
            }
        }

        // Fall back to parsing usage string
        String usage = cmdInfo != null ? cmdInfo.getUsage() : null;
        // The usage string is parsed only when it contains "<" or "[". Otherwise, and when cmdInfo
        // is null, the command is executed directly.
        if (usage != null && !usage.isEmpty() && (usage.contains("<") || usage.contains("["))) {
            // Command has parameters - show input dialog
            List<ParameterInputPage.ParameterDef> params = parseUsageToParams(usage);
            if (!params.isEmpty()) {
                ParameterInputPage paramPage = new ParameterInputPage(plugin, player, playerRef, commandName, params);
                player.getPageManager().openCustomPage(ref, store, paramPage);
                return;
            }
        }

        // Command has no parameters - execute directly
        plugin.getCommandExecutionService().execute(player, commandName);
    }

    /**
     * Parse command usage string to extract parameters.
     * Example: "/ban <player> [time] [reason]" -> list of ParameterDef
     */
    private List<ParameterInputPage.ParameterDef> parseUsageToParams(String usage) {
        List<ParameterInputPage.ParameterDef> params = new ArrayList<>();

        // Find all <required> and [optional] parameters
        Pattern pattern = Pattern.compile("([<\\[])([^>\\]]+)([>\\]])");
        // The regex matches an opening bracket, a run of characters that are neither ">" nor "]",
        // and then a closing bracket. For "/ban <player> [time] [reason]" it yields player
        // (required), time (optional) and reason (optional). The bracket classes are independent,
        // so "<name]" also matches.
        Matcher matcher = pattern.matcher(usage);

        while (matcher.find()) {
            String bracket = matcher.group(1);
            String name = matcher.group(2);
            // Only the opening bracket decides whether a parameter is required.
            boolean required = "<".equals(bracket);

            // Generate placeholder based on name
            String placeholder = generatePlaceholder(name);
            String description = generateDescription(name, required);

            params.add(new ParameterInputPage.ParameterDef(
                name,
                description,
                placeholder,
                required,
                guessType(name)
            ));
        }

        return params;
    }

    /**
     * Substring checks run in order and the first hit wins. For example, "targetTime" gets the
     * player placeholder, and an unmatched name such as "world" gets the default text with {name}
     * replaced.
     */
    private String generatePlaceholder(String paramName) {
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
        return plugin.translate("commands.placeholder.default").replace("{name}", paramName);
    }

    /**
     * Returns a translated label, a space, and the required or optional text. Unlike
     * generatePlaceholder, "user" and "count" are not checked here, so "userId" gets only the bare
     * required or optional text.
     */
    private String generateDescription(String paramName, boolean required) {
        String lower = paramName.toLowerCase();
        String reqKey = required ? "commands.param.required" : "commands.param.optional";
        String reqText = plugin.translate(reqKey);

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
        return reqText;
    }

    /**
     * The player keywords are checked first, so "player", which contains "y", stays "player".
     * After that, any name containing x, y or z is treated as "number"; for example, "key" and
     * "text" both become "number", while "reason" stays "string".
     */
    private String guessType(String paramName) {
        String lower = paramName.toLowerCase();
        if (lower.contains("player") || lower.contains("target") || lower.contains("user")) {
            return "player";
        }
        if (lower.contains("amount") || lower.contains("count") || lower.contains("number")
            || lower.contains("x") || lower.contains("y") || lower.contains("z")) {
            return "number";
        }
        return "string";
    }

    /**
     * Resolve command by slot index on the current page.
     */
    private CommandDiscoveryService.CommandInfo resolveCommandBySlot(int slotIndex) {
        // The same filter, page and page size used for rendering are recomputed here, so a slot
        // maps to the command that was displayed, as long as the state has not changed since the
        // last render. For example, page 1 with 6 per page and slot 2 gives index 8. Anything out
        // of range returns null.
        List<CommandDiscoveryService.CommandInfo> filtered = filterCommands();
        int itemsPerPage = getItemsPerPage();
        int dataIndex = currentPage * itemsPerPage + slotIndex;

        if (dataIndex >= 0 && dataIndex < filtered.size()) {
            return filtered.get(dataIndex);
        }
        return null;
    }

    /**
     * Null becomes an empty string. Text of exactly maxLength is kept, and longer text is cut to
     * exactly maxLength characters including the "...".
     */
    private String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 3) + "...";
    }

    /**
     * Decoded event payload. Each field stays null unless its key is present in the event, which
     * is what the null checks in handleDataEvent rely on.
     */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (data, value) -> data.action = value, data -> data.action)
            .addField(new KeyedCodec<>("@Search", Codec.STRING), (data, value) -> data.searchQuery = value, data -> data.searchQuery)
            .addField(new KeyedCodec<>("QuickCmd", Codec.STRING), (data, value) -> data.quickCmd = value, data -> data.quickCmd)
            .addField(new KeyedCodec<>("BackTo", Codec.STRING), (data, value) -> data.backTo = value, data -> data.backTo)
            .build();

        /**
         * Carries "prev", "next", "cmd_<slot>" or "exec_<slot>".
         */
        private String action;
        /**
         * Holds the raw search box value; it is trimmed only when it is stored in the page.
         */
        private String searchQuery;
        /**
         * A non-empty value is passed to SidebarHelper.executeQuickAction.
         */
        private String quickCmd;
        /**
         * A target name for navigateBack; only "commands" is acted on.
         */
        private String backTo;
    }
}
