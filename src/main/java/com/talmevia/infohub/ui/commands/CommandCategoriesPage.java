/*
 * Shows one player a paged, searchable list of command categories and opens the command list of
 * the category they click. build loads the layout, fetches the player's categories, renders the
 * list, back button and sidebars, and binds a fixed set of events. handleDataEvent receives the
 * decoded PageEventData and either navigates, runs a verified quick action, or rebuilds only the
 * list and pagination through sendUpdate. The fields categories, currentPage and searchQuery are
 * shared by rendering and by resolveCategoryByAction, so a clicked slot maps to the same item it
 * showed. categories is set in build, so events depend on build having run first.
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
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.service.CommandDiscoveryService;
import com.talmevia.infohub.ui.MainHubPage;
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.IconUtils;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Categories page for commands
 * Displays command categories with search and pagination
 */
public class CommandCategoriesPage extends InteractiveCustomUIPage<CommandCategoriesPage.PageEventData> {

    /**
     * There are six rows per page: six items in one column, or twelve in two.
     */
    private static final int ROW_COUNT = 6;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;

    /**
     * This is filled in build and read by filtering, rendering and click resolution until the next
     * build.
     */
    private List<CommandDiscoveryService.CategoryInfo> categories;
    /**
     * The page number is zero-based and is clamped in buildCategoryList.
     */
    private int currentPage = 0;
    /**
     * The query is stored trimmed. An empty query shows every category.
     */
    private String searchQuery = "";

    public CommandCategoriesPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef) {
        // The codec decodes incoming event payloads into PageEventData.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {

        KsLang.run(playerRef, () -> {
            // Load base layout
            ui.append("Pages/InfoHub/InfoHubLayout.ui");

            // Load categories content
            plugin.getCommandDiscoveryService().ensureLoaded();
            // The player's category list is cached here, and later searches and clicks filter this
            // list instead of fetching again.
            categories = plugin.getCommandDiscoveryService().getCategoriesForPlayer(player.getPlayerRef());

            // Set title
            ui.set("#MainContent #Title #TitleLabel.Text", plugin.translate("commands.categories").toUpperCase());

            // Append content
            ui.append("#MainContent #Content", "Pages/InfoHub/Commands/CategoriesContent.ui");
            ui.set("#MainContent #Content #SearchHeader #SearchBox.PlaceholderText",
                plugin.translate("hub.search.placeholder"));

            // Build category list
            buildCategoryList(ui);

            // Setup back button
            SidebarHelper.setupBackButton(plugin, ui, events, true, "hub");

            // Build quick access sidebars
            SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

            // Bind events
            bindEvents(events);
        });
    }

    private int getColumns() {
        int c = plugin.getPluginConfig().getMainConfig().display.columns;
        // Any configured value other than 2 gives one column.
        return (c == 2) ? 2 : 1;
    }

    private void buildCategoryList(UICommandBuilder ui) {
        List<CommandDiscoveryService.CategoryInfo> filtered = filterCategories();
        int columns = getColumns();
        int itemsPerPage = columns * ROW_COUNT;
        // For example, 13 matches in two columns give 12 per page, so ceil(13/12) = 2 pages. No
        // matches give 0 pages.
        int totalPages = (int) Math.ceil((double) filtered.size() / itemsPerPage);

        // Clamp current page
        if (currentPage >= totalPages && totalPages > 0) {
            // This pulls a page past the end back to the last page, for example after nextPage or
            // after a search shrinks the list. With 0 pages, the value is left unchanged.
            currentPage = totalPages - 1;
        }

        // This is the index of the first item on the page within the filtered list.
        int startIndex = currentPage * itemsPerPage;
        String listPath = "#MainContent #Content #CategoriesList";

        // The single-column layout first hides every paired row, row gap and the odd row.
        if (columns == 1) {
            // --- 1-COLUMN: 6 slots (only show slots with data) ---
            for (int row = 0; row < ROW_COUNT; row++) {
                ui.set(listPath + " #Row" + row + ".Visible", false);
                if (row < ROW_COUNT - 1) ui.set(listPath + " #RowGap" + row + ".Visible", false);
            }
            ui.set(listPath + " #OddRow.Visible", false);

            for (int i = 0; i < ROW_COUNT; i++) {
                String entryId = listPath + " #Single" + i;
                int dataIndex = startIndex + i;
                boolean hasContent = dataIndex < filtered.size();
                // Each single row and the gap after it follow whether that slot has an item. With
                // 3 items, rows 0 to 2 show and rows 3 to 5 hide.
                ui.set(listPath + " #SingleRow" + i + ".Visible", hasContent);
                if (i < ROW_COUNT - 1) ui.set(listPath + " #SGap" + i + ".Visible", hasContent);

                if (hasContent) {
                    CommandDiscoveryService.CategoryInfo category = filtered.get(dataIndex);
                    ui.set(entryId + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
                    ui.set(entryId + " #NameLabel.Text", category.name);
                    ui.set(entryId + " #DescLabel.Text", category.description);
                    ui.set(entryId + " #CountLabel.Text", plugin.translate("commands.count")
                        .replace("{count}", String.valueOf(category.commandCount)));
                    if (category.color != null && !category.color.isEmpty()) {
                        ui.set(entryId + " #IconBox.Background", category.color);
                    }
                }
            }
        } else {
            // --- 2-COLUMN: hide ALL single rows, show only needed pairs ---
            for (int i = 0; i < ROW_COUNT; i++) {
                // The two-column layout hides every single row and its gap.
                ui.set(listPath + " #SingleRow" + i + ".Visible", false);
                if (i < ROW_COUNT - 1) ui.set(listPath + " #SGap" + i + ".Visible", false);
            }

            for (int row = 0; row < ROW_COUNT; row++) {
                boolean rowHasContent = false;
                for (int col = 0; col < 2; col++) {
                    int slotIndex = row * 2 + col;
                    String entryId = listPath + " #Category" + slotIndex;
                    // Slots are numbered row by row. For example, row 2, column 1 is slot 5, which
                    // shows item startIndex+5.
                    int dataIndex = startIndex + (row * 2 + col);

                    if (dataIndex < filtered.size()) {
                        CommandDiscoveryService.CategoryInfo category = filtered.get(dataIndex);
                        rowHasContent = true;
                        ui.set(entryId + ".Visible", true);
                        ui.set(entryId + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
                        ui.set(entryId + " #NameLabel.Text", category.name);
                        ui.set(entryId + " #DescLabel.Text", category.description);
                        ui.set(entryId + " #CountLabel.Text", plugin.translate("commands.count")
                            .replace("{count}", String.valueOf(category.commandCount)));
                        if (category.color != null && !category.color.isEmpty()) {
                            ui.set(entryId + " #IconBox.Background", category.color);
                        }
                    } else {
                        ui.set(entryId + ".Visible", false);
                    }
                }
                // A row, its separator and its gap are shown only if at least one of its two slots
                // has an item.
                ui.set(listPath + " #RowSep" + row + ".Visible", rowHasContent);
                ui.set(listPath + " #Row" + row + ".Visible", rowHasContent);
                if (row < ROW_COUNT - 1) ui.set(listPath + " #RowGap" + row + ".Visible", rowHasContent);
            }

            // Single odd item on last page (full-width row)
            int totalOnPage = Math.min(filtered.size() - startIndex, itemsPerPage);
            // With an odd count, the last item moves to a full-width row. For example, 5 items on
            // the page give oddRow 5/2 = 2. Row 2 and its gap are hidden, and item startIndex+4 is
            // drawn in #OddEntry.
            if (totalOnPage % 2 == 1) {
                int oddRow = totalOnPage / 2;
                ui.set(listPath + " #Row" + oddRow + ".Visible", false);
                if (oddRow < ROW_COUNT - 1) ui.set(listPath + " #RowGap" + oddRow + ".Visible", false);

                int oddDataIndex = startIndex + totalOnPage - 1;
                CommandDiscoveryService.CategoryInfo category = filtered.get(oddDataIndex);
                String oddId = listPath + " #OddEntry";
                ui.set(listPath + " #OddRow.Visible", true);
                ui.set(oddId + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
                ui.set(oddId + " #NameLabel.Text", category.name);
                ui.set(oddId + " #DescLabel.Text", category.description);
                ui.set(oddId + " #CountLabel.Text", plugin.translate("commands.count")
                    .replace("{count}", String.valueOf(category.commandCount)));
                if (category.color != null && !category.color.isEmpty()) {
                    ui.set(oddId + " #IconBox.Background", category.color);
                }
            } else {
                ui.set(listPath + " #OddRow.Visible", false);
            }
        }

        // Build pagination
        buildPagination(ui, totalPages);
    }

    private void buildPagination(UICommandBuilder ui, int totalPages) {
        // Pagination is shown only with more than one page.
        boolean showPagination = totalPages > 1;
        ui.set("#MainContent #Content #Pagination.Visible", showPagination);

        if (showPagination) {
            // The current page is shown one-based, so currentPage 0 shows as 1.
            String pageText = plugin.translate("nav.page")
                .replace("{current}", String.valueOf(currentPage + 1))
                .replace("{total}", String.valueOf(totalPages));
            ui.set("#MainContent #Content #Pagination #PageIndicator.Text", pageText);

            // Prev is hidden on the first page and Next on the last, which keeps the page within
            // range from the UI.
            ui.set("#MainContent #Content #Pagination #PrevButton.Visible", currentPage > 0);
            ui.set("#MainContent #Content #Pagination #PrevButton.Text", "< " + plugin.translate("nav.prev"));

            ui.set("#MainContent #Content #Pagination #NextButton.Visible", currentPage < totalPages - 1);
            ui.set("#MainContent #Content #Pagination #NextButton.Text", plugin.translate("nav.next") + " >");
        }
    }

    /**
     * An empty query returns the cached list itself. Otherwise a category matches if its name, its
     * description or any of its commands contains the query, ignoring case.
     */
    private List<CommandDiscoveryService.CategoryInfo> filterCategories() {
        if (searchQuery == null || searchQuery.isEmpty()) {
            return categories;
        }

        String query = searchQuery.toLowerCase();
        return categories.stream()
            .filter(c -> c.name.toLowerCase().contains(query) ||
                        c.description.toLowerCase().contains(query) ||
                        hasMatchingCommand(c, query))
            .toList();
    }

    /**
     * Check if category has a command matching the search query
     */
    private boolean hasMatchingCommand(CommandDiscoveryService.CategoryInfo category, String query) {
        // The service is queried per category, and only when the name and description checks fail,
        // because || short-circuits. This happens on every re-render and every click resolution
        // while a query is active.
        List<CommandDiscoveryService.CommandInfo> commands = plugin.getCommandDiscoveryService()
            .getCommandsInCategory(category.id, player.getPlayerRef());

        // A command matches on its name, or on its description or usage when those are non-null.
        return commands.stream().anyMatch(cmd ->
            cmd.getName().toLowerCase().contains(query) ||
            (cmd.getDescription() != null && cmd.getDescription().toLowerCase().contains(query)) ||
            (cmd.getUsage() != null && cmd.getUsage().toLowerCase().contains(query)));
    }

    /**
     * Every slot of both layouts is bound, whatever the column setting, because hidden slots
     * cannot be activated. The slot index is encoded in the Action value and mapped back to an
     * item by resolveCategoryByAction.
     */
    private void bindEvents(UIEventBuilder events) {
        // Search with live filtering using @ prefix pattern
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#MainContent #Content #SearchHeader #SearchBox",
            EventData.of("@Search", "#MainContent #Content #SearchHeader #SearchBox.Value"),
            false
        );

        // 1-column row buttons
        String listPath = "#MainContent #Content #CategoriesList";
        // This binds cat_s_0 to cat_s_5 for the single-column rows.
        for (int i = 0; i < ROW_COUNT; i++) {
            events.addEventBinding(CustomUIEventBindingType.Activating, listPath + " #Single" + i,
                EventData.of("Action", "cat_s_" + i), false);
        }

        // 2-column slot buttons
        for (int i = 0; i < ROW_COUNT * 2; i++) {
            // This binds cat_d_0 to cat_d_11 for the twelve two-column slots.
            events.addEventBinding(CustomUIEventBindingType.Activating, listPath + " #Category" + i,
                EventData.of("Action", "cat_d_" + i), false);
        }

        // Single odd item on last page
        events.addEventBinding(CustomUIEventBindingType.Activating, listPath + " #OddEntry",
            EventData.of("Action", "cat_odd"), false);

        // Pagination
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#MainContent #Content #Pagination #PrevButton", EventData.of("Action", "prevPage"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#MainContent #Content #Pagination #NextButton", EventData.of("Action", "nextPage"), false);
    }

    /**
     * The checks run in a fixed order: backTo, quickCmd, the search value, then action. The first
     * one present is handled and the rest are ignored.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
            // Navigation
            if (data.backTo != null) {
                navigateBack(data.backTo, ref, store);
                return;
            }

            // Quick access button
            if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
                // The action runs only if it equals the string of a configured, enabled button the
                // player has permission for. Any other QuickCmd value is ignored.
                if (isConfiguredQuickAction(data.quickCmd)) {
                    SidebarHelper.executeQuickAction(player, data.quickCmd);
                }
                return;
            }

            // Search with live filtering
            if (data.searchQuery != null) {
                // A new query resets to the first page. A fresh builder carries only the list and
                // pagination changes, so the rest of the page is not resent.
                searchQuery = data.searchQuery.trim();
                currentPage = 0;
                UICommandBuilder ui = new UICommandBuilder();
                buildCategoryList(ui);
                sendUpdate(ui, false);
                return;
            }

            // Pagination and category selection
            if (data.action != null) {
                if ("prevPage".equals(data.action)) {
                    if (currentPage > 0) {
                        currentPage--;
                        UICommandBuilder ui = new UICommandBuilder();
                        buildCategoryList(ui);
                        sendUpdate(ui, false);
                    }
                    return;
                }
                if ("nextPage".equals(data.action)) {
                    // This is not bounded here. The clamp in buildCategoryList pulls it back, so
                    // on the last of 2 pages currentPage becomes 2 and is then reset to 1.
                    currentPage++;
                    UICommandBuilder ui = new UICommandBuilder();
                    buildCategoryList(ui);
                    sendUpdate(ui, false);
                    return;
                }

                // Category selection: resolve correct category for current page
                CommandDiscoveryService.CategoryInfo cat = resolveCategoryByAction(data.action);
                // A slot that is empty on the current page, or an unknown action, resolves to null
                // and does nothing.
                if (cat != null) {
                    CommandListPage listPage = new CommandListPage(plugin, player, playerRef, cat.id);
                    player.getPageManager().openCustomPage(ref, store, listPage);
                    return;
                }
            }
        });
    }

    private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Only the "hub" target is handled. Any other target is ignored.
        if ("hub".equals(target)) {
            MainHubPage hubPage = new MainHubPage(plugin, player, playerRef);
            player.getPageManager().openCustomPage(ref, store, hubPage);
        }
    }

    // ===== HELPERS =====

    /**
     * Check that an action string matches a quick access button configured for this player.
     */
    private boolean isConfiguredQuickAction(String action) {
        // A missing config rejects every quick action.
        QuickAccessConfig config = plugin.getPluginConfig().getQuickAccessConfig();
        if (config == null) return false;
        return matchesSidebarAction(config.left, action) || matchesSidebarAction(config.right, action);
    }

    /**
     * For each enabled, permitted button, this rebuilds the action string the same way
     * buildSidebar does and compares exact strings. Null buttons, commands or category lists are
     * skipped.
     */
    private boolean matchesSidebarAction(QuickAccessConfig.QuickAccessSidebarConfig sidebarConfig, String action) {
        if (sidebarConfig == null || !sidebarConfig.enabled || sidebarConfig.categories == null) return false;
        for (QuickAccessConfig.QuickAccessCategory category : sidebarConfig.categories) {
            if (category == null || category.buttons == null) continue;
            for (QuickAccessConfig.QuickAccessButton button : category.buttons) {
                if (button == null || button.command == null || button.command.isEmpty()) continue;
                if (button.permission != null && !button.permission.isEmpty()
                        && !player.getPlayerRef().hasPermission(button.permission)) {
                    continue;
                }
                String actionData = (button.runAsConsole ? "CONSOLE:" : "") + button.command;
                if (button.text != null && !button.text.isEmpty()) {
                    actionData += "|" + button.text;
                }
                if (actionData.equals(action)) return true;
            }
        }
        return false;
    }

    /**
     * Resolve a category action string back to a CategoryInfo, using the current page context.
     * This ensures clicks on the same slot resolve to the correct category after pagination/search.
     */
    private CommandDiscoveryService.CategoryInfo resolveCategoryByAction(String action) {
        // Filtering and startIndex are recomputed from the current search and page, so a slot
        // resolves to the item it currently shows. For example, page 1 in two columns has
        // startIndex 12, so cat_d_3 gives item 15.
        List<CommandDiscoveryService.CategoryInfo> filtered = filterCategories();
        int columns = getColumns();
        int itemsPerPage = columns * ROW_COUNT;
        int startIndex = currentPage * itemsPerPage;

        if (action.startsWith("cat_s_")) {
            // Six characters is the length of "cat_s_". The rest is parsed as the slot number.
            int slotIndex = Integer.parseInt(action.substring(6));
            int dataIndex = startIndex + slotIndex;
            if (dataIndex >= 0 && dataIndex < filtered.size()) {
                return filtered.get(dataIndex);
            }
        } else if (action.startsWith("cat_d_")) {
            int slotIndex = Integer.parseInt(action.substring(6));
            int dataIndex = startIndex + slotIndex;
            if (dataIndex >= 0 && dataIndex < filtered.size()) {
                return filtered.get(dataIndex);
            }
        } else if ("cat_odd".equals(action)) {
            // This repeats the odd-item calculation from buildCategoryList, so cat_odd finds the
            // same last item. An even count returns null.
            int totalOnPage = Math.min(filtered.size() - startIndex, itemsPerPage);
            if (totalOnPage % 2 == 1) {
                int oddDataIndex = startIndex + totalOnPage - 1;
                if (oddDataIndex >= 0 && oddDataIndex < filtered.size()) {
                    return filtered.get(oddDataIndex);
                }
            }
        }

        return null;
    }

    // ===== EVENT DATA =====

    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING),
                (data, value) -> data.action = value,
                data -> data.action)
            .addField(new KeyedCodec<>("@Search", Codec.STRING),
                (data, value) -> data.searchQuery = value,
                data -> data.searchQuery)
            .addField(new KeyedCodec<>("QuickCmd", Codec.STRING),
                (data, value) -> data.quickCmd = value,
                data -> data.quickCmd)
            .addField(new KeyedCodec<>("BackTo", Codec.STRING),
                (data, value) -> data.backTo = value,
                data -> data.backTo)
            .build();

        /**
         * Each field stays null when its key is absent from the event, and handleDataEvent relies
         * on those nulls to pick its branch.
         */
        private String action;
        private String searchQuery;
        private String quickCmd;
        private String backTo;
    }
}
