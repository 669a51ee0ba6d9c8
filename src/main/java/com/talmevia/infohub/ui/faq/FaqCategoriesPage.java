/*
 * Renders a paged, searchable list of FAQ categories from the plugin config into a custom UI page,
 * and opens the chosen category's question list when an entry is activated. build loads the
 * layout, caches the category list, fills the visible slots and binds every slot and button once.
 * Later events change the shared state (search text and current page), then rebuild only the
 * category list and send it as an update. Because categories is assigned only in build, build must
 * run before any event handler that rebuilds or resolves entries. Slot identifiers in click events
 * are mapped back to categories by recomputing the same filter and page offset used for drawing.
 */
package com.talmevia.infohub.ui.faq;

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
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.MainHubPage;
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.IconUtils;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * FAQ Categories page - shows FAQ categories in one or two columns
 */
public class FaqCategoriesPage extends InteractiveCustomUIPage<FaqCategoriesPage.PageEventData> {

    /**
     * Number of rows per page; one column gives 6 entries per page and two columns give 12,
     * matching the fixed slot elements in the content layout.
     */
    private static final int ROW_COUNT = 6;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    /**
     * Taken from the config on every build and read by filterCategories, so it is null until build
     * has run.
     */
    private List<FaqConfig.FaqCategory> categories;
    /**
     * Zero-based page index; kept in range by the clamp in buildCategoryList and reset to 0
     * whenever the search text changes.
     */
    private int currentPage = 0;
    /**
     * Trimmed text from the search box; an empty value disables filtering.
     */
    private String searchQuery = "";

    public FaqCategoriesPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        // Use the player's language
        KsLang.run(playerRef, () -> {
        // Load main layout (InfoHubLayout)
        ui.append("Pages/InfoHub/InfoHubLayout.ui");

        // Load categories from config
        categories = plugin.getPluginConfig().getFaqConfig().categories;

        // Set title
        ui.set("#MainContent #Title #TitleLabel.Text", plugin.translate("faq.title").toUpperCase());

        ui.append("#MainContent #Content", "Pages/InfoHub/Faq/CategoriesContent.ui");
        ui.set("#MainContent #Content #SearchHeader #SearchBox.PlaceholderText", plugin.translate("faq.search.placeholder"));

        // Build category list
        buildCategoryList(ui);

        // Setup sidebars
        SidebarHelper.setupBackButton(plugin, ui, events, true, "hub");
        // The sidebars and back button are set up here, but their clicks arrive through the
        // QuickCmd and BackTo fields handled in handleDataEvent.
        SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

        // Bind events
        bindEvents(events);
        });
    }

    /**
     * Any configured value other than 2, such as 0 or 3, falls back to a single column.
     */
    private int getColumns() {
        int cols = plugin.getPluginConfig().getMainConfig().display.columns;
        return (cols == 2) ? 2 : 1;
    }

    /**
     * Fills the fixed slots for the current page and toggles the visibility of every row, gap and
     * slot, so a partial update leaves nothing from the previous page showing.
     */
    private void buildCategoryList(UICommandBuilder ui) {
        List<FaqConfig.FaqCategory> filtered = filterCategories();

        int columns = getColumns();
        int itemsPerPage = columns * ROW_COUNT;
        // For example 13 matches in two columns give 12 per page and ceil(13 / 12) = 2 pages; no
        // matches give 0 pages.
        int totalPages = (int) Math.ceil((double) filtered.size() / itemsPerPage);
        // Pulls currentPage back to the last page when it has run past the end, which happens
        // after nextPage or after a filter shrinks the list; with 0 pages it is left as it is.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }

        int startIndex = currentPage * itemsPerPage;
        String listPath = "#MainContent #Content #CategoriesList";

        // Each layout hides the other layout's elements first, so switching between one and two
        // columns never leaves both visible.
        if (columns == 1) {
            // 1 column (default) - deactivate 2-column rows, show single-column rows
            for (int row = 0; row < ROW_COUNT; row++) {
                ui.set(listPath + " #Row" + row + ".Visible", false);
                // There is one gap fewer than rows, since gaps only sit between rows.
                if (row < ROW_COUNT - 1) {
                    ui.set(listPath + " #RowGap" + row + ".Visible", false);
                }
            }
            ui.set(listPath + " #OddRow.Visible", false);

            for (int i = 0; i < ROW_COUNT; i++) {
                String entryId = listPath + " #Single" + i;
                int dataIndex = startIndex + i;
                // Slots past the end of the filtered list are hidden together with their gaps; for
                // example 3 matches show Single0 to Single2 and hide Single3 to Single5.
                boolean hasContent = dataIndex < filtered.size();
                ui.set(listPath + " #SingleRow" + i + ".Visible", hasContent);
                if (i < ROW_COUNT - 1) {
                    ui.set(listPath + " #SGap" + i + ".Visible", hasContent);
                }
                if (hasContent) {
                    FaqConfig.FaqCategory category = filtered.get(dataIndex);
                    ui.set(entryId + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
                    ui.set(entryId + " #NameLabel.Text", category.name);
                    ui.set(entryId + " #DescLabel.Text", category.description != null ? category.description : "");
                    // A category without a questions list is shown with a count of 0 instead of
                    // failing.
                    int questionCount = category.questions != null ? category.questions.size() : 0;
                    ui.set(entryId + " #CountLabel.Text", plugin.translate("faq.count").replace("{count}", String.valueOf(questionCount)));
                }
            }
        } else {
            // 2 columns
            for (int i = 0; i < ROW_COUNT; i++) {
                ui.set(listPath + " #SingleRow" + i + ".Visible", false);
                if (i < ROW_COUNT - 1) {
                    ui.set(listPath + " #SGap" + i + ".Visible", false);
                }
            }

            for (int row = 0; row < ROW_COUNT; row++) {
                boolean rowHasContent = false;
                for (int col = 0; col < 2; col++) {
                    // Slots are numbered row by row, so row 2 holds Category4 (left) and Category5
                    // (right); the click binding uses the same numbering.
                    int slotIndex = row * 2 + col;
                    String entryId = listPath + " #Category" + slotIndex;
                    int dataIndex = startIndex + (row * 2 + col);

                    if (dataIndex < filtered.size()) {
                        FaqConfig.FaqCategory category = filtered.get(dataIndex);
                        rowHasContent = true;
                        ui.set(entryId + ".Visible", true);
                        ui.set(entryId + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
                        ui.set(entryId + " #NameLabel.Text", category.name);
                        ui.set(entryId + " #DescLabel.Text", category.description != null ? category.description : "");
                        int questionCount = category.questions != null ? category.questions.size() : 0;
                        ui.set(entryId + " #CountLabel.Text", plugin.translate("faq.count").replace("{count}", String.valueOf(questionCount)));
                    } else {
                        ui.set(entryId + ".Visible", false);
                    }
                }

                // A row and its separator and gap stay visible if at least one of its two slots
                // has a category.
                ui.set(listPath + " #RowSep" + row + ".Visible", rowHasContent);
                ui.set(listPath + " #Row" + row + ".Visible", rowHasContent);
                if (row < ROW_COUNT - 1) {
                    ui.set(listPath + " #RowGap" + row + ".Visible", rowHasContent);
                }
            }

            // Handle orphan category when total is odd
            int totalOnPage = Math.min(filtered.size() - startIndex, itemsPerPage);
            // With an odd number of entries on the page, the last row holds only one category. For
            // 5 entries, rows 0 and 1 are full and row 2 would hold only slot 4, so oddRow = 5 / 2
            // = 2 is hidden and the standalone OddRow shows the category at startIndex + 4
            // instead.
            if (totalOnPage % 2 == 1) {
                int oddRow = totalOnPage / 2;
                ui.set(listPath + " #Row" + oddRow + ".Visible", false);
                if (oddRow < ROW_COUNT - 1) {
                    ui.set(listPath + " #RowGap" + oddRow + ".Visible", false);
                }

                // This is the same category as the one in the hidden half-filled row, so OddEntry
                // reports it under its own action, faq_odd.
                int oddDataIndex = startIndex + totalOnPage - 1;
                FaqConfig.FaqCategory category = filtered.get(oddDataIndex);
                String oddId = listPath + " #OddEntry";
                ui.set(listPath + " #OddRow.Visible", true);
                ui.set(oddId + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
                ui.set(oddId + " #NameLabel.Text", category.name);
                ui.set(oddId + " #DescLabel.Text", category.description != null ? category.description : "");
                int questionCount = category.questions != null ? category.questions.size() : 0;
                ui.set(oddId + " #CountLabel.Text", plugin.translate("faq.count").replace("{count}", String.valueOf(questionCount)));
            } else {
                ui.set(listPath + " #OddRow.Visible", false);
            }
        }

        // Update pagination
        buildPagination(ui, totalPages);
    }

    /**
     * Hides the whole pagination bar when there is at most one page; otherwise fills the indicator
     * from the nav.page template with a one-based page number.
     */
    private void buildPagination(UICommandBuilder ui, int totalPages) {
        boolean showPagination = totalPages > 1;
        ui.set("#MainContent #Content #Pagination.Visible", showPagination);

        if (!showPagination) return;

        String pageText = plugin.translate("nav.page")
            .replace("{current}", String.valueOf(currentPage + 1))
            .replace("{total}", String.valueOf(totalPages));
        ui.set("#MainContent #Content #Pagination #PageIndicator.Text", pageText);

        // Show/hide prev/next buttons
        ui.set("#MainContent #Content #Pagination #PrevButton.Visible", currentPage > 0);
        ui.set("#MainContent #Content #Pagination #PrevButton.Text", "< " + plugin.translate("nav.prev"));

        // Next is hidden on the last page; for 2 pages it shows only while currentPage is 0.
        ui.set("#MainContent #Content #Pagination #NextButton.Visible", currentPage < totalPages - 1);
        ui.set("#MainContent #Content #Pagination #NextButton.Text", plugin.translate("nav.next") + " >");
    }

    /**
     * Returns the config list itself when there is no query. Otherwise it keeps categories whose
     * name or description, or any question or answer, contains the query, ignoring case. The
     * result is rebuilt on every call.
     */
    private List<FaqConfig.FaqCategory> filterCategories() {
        if (searchQuery == null || searchQuery.isEmpty()) {
            return categories;
        }

        String query = searchQuery.toLowerCase();
        return categories.stream()
            .filter(c -> c.name.toLowerCase().contains(query) ||
                        (c.description != null && c.description.toLowerCase().contains(query)) ||
                        hasMatchingQuestion(c, query))
            .toList();
    }

    /**
     * A category with no questions list never matches here, though it can still match on its name
     * or description.
     */
    private boolean hasMatchingQuestion(FaqConfig.FaqCategory category, String query) {
        if (category.questions == null) return false;
        return category.questions.stream()
            .anyMatch(q -> q.question.toLowerCase().contains(query) ||
                          (q.answer != null && q.answer.toLowerCase().contains(query)));
    }

    /**
     * Binds every slot, visible or not, once at build time; partial updates only toggle
     * visibility, so these bindings stay in place and hidden slots are rejected by the bounds
     * checks in resolveCategoryByAction.
     */
    private void bindEvents(UIEventBuilder events) {
        // Search box with live filtering
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#MainContent #Content #SearchHeader #SearchBox",
            EventData.of("@Search", "#MainContent #Content #SearchHeader #SearchBox.Value"),
            false
        );

        String listPath = "#MainContent #Content #CategoriesList";

        // Bind single-column entries
        for (int i = 0; i < ROW_COUNT; i++) {
            // The action suffix is the slot position on the page, not the category index;
            // resolveCategoryByAction adds the page offset.
            events.addEventBinding(
                CustomUIEventBindingType.Activating,
                listPath + " #Single" + i,
                EventData.of("Action", "faq_s_" + i),
                false
            );
        }

        // Bind 2-column entries
        for (int i = 0; i < ROW_COUNT * 2; i++) {
            // Covers all 12 two-column slots, Category0 to Category11.
            events.addEventBinding(
                CustomUIEventBindingType.Activating,
                listPath + " #Category" + i,
                EventData.of("Action", "faq_d_" + i),
                false
            );
        }

        // Bind orphan entry (odd count in 2 columns)
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            listPath + " #OddEntry",
            EventData.of("Action", "faq_odd"),
            false
        );

        // Pagination buttons
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#MainContent #Content #Pagination #PrevButton",
            EventData.of("Action", "prevPage"),
            false
        );

        // This binding has no bound of its own on the page number; overshooting is corrected by
        // the clamp when the list is rebuilt.
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#MainContent #Content #Pagination #NextButton",
            EventData.of("Action", "nextPage"),
            false
        );
    }

    /**
     * Handles the event fields in a fixed order, first back navigation, then quick actions, then
     * search, then actions, and stops at the first field present, so one event triggers at most
     * one of these.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        // Running inside KsLang.run keeps translated texts from partial rebuilds in the same
        // language as the first build.
        KsLang.run(playerRef, () -> {
        // Handle navigation
        if (data.backTo != null) {
            navigateBack(data.backTo, ref, store);
            return;
        }

        // Handle quick access button clicks
        if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
            SidebarHelper.executeQuickAction(player, data.quickCmd);
            return;
        }

        // Handle search
        if (data.search != null) {
            // A new search always returns to the first page, because the old page number may not
            // exist in the filtered result.
            searchQuery = data.search.trim();
            currentPage = 0;
            // Only the list and pagination are rebuilt and sent, so the search box and sidebars
            // keep their state.
            UICommandBuilder ui = new UICommandBuilder();
            buildCategoryList(ui);
            this.sendUpdate(ui, false);
            return;
        }

        // Handle actions
        if (data.action != null) {
            if ("prevPage".equals(data.action)) {
                if (currentPage > 0) {
                    currentPage--;
                    UICommandBuilder ui = new UICommandBuilder();
                    buildCategoryList(ui);
                    this.sendUpdate(ui, false);
                }
                return;
            }
            if ("nextPage".equals(data.action)) {
                // This is safe past the last page, because buildCategoryList clamps currentPage
                // back before drawing.
                currentPage++;
                UICommandBuilder ui = new UICommandBuilder();
                buildCategoryList(ui);
                this.sendUpdate(ui, false);
                return;
            }

            // Any action other than the two paging actions is treated as a slot click; an unknown
            // or out-of-range action gives null and the event is ignored.
            FaqConfig.FaqCategory cat = resolveCategoryByAction(data.action);
            if (cat != null) {
                FaqListPage listPage = new FaqListPage(plugin, player, playerRef, cat.id);
                player.getPageManager().openCustomPage(ref, store, listPage);
                return;
            }
        }
        });
    }

    /**
     * Only the target "hub" is handled; any other value does nothing.
     */
    private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
        if ("hub".equals(target)) {
            MainHubPage hubPage = new MainHubPage(plugin, player, playerRef);
            player.getPageManager().openCustomPage(ref, store, hubPage);
        }
    }

    /**
     * Recomputes the filtered list and page offset from the current state, so the mapping matches
     * what was last drawn as long as the search text and page have not changed since. For example,
     * faq_d_7 on page 1 in two columns gives startIndex 12 and dataIndex 19.
     */
    private FaqConfig.FaqCategory resolveCategoryByAction(String action) {
        List<FaqConfig.FaqCategory> filtered = filterCategories();
        int columns = getColumns();
        int itemsPerPage = columns * ROW_COUNT;
        int startIndex = currentPage * itemsPerPage;

        if (action.startsWith("faq_s_")) {
            // Both prefixes are 6 characters long, so the slot number starts at index 6.
            int slotIndex = Integer.parseInt(action.substring(6));
            int dataIndex = startIndex + slotIndex;
            if (dataIndex >= 0 && dataIndex < filtered.size()) {
                return filtered.get(dataIndex);
            }
        } else if (action.startsWith("faq_d_")) {
            int slotIndex = Integer.parseInt(action.substring(6));
            int dataIndex = startIndex + slotIndex;
            if (dataIndex >= 0 && dataIndex < filtered.size()) {
                return filtered.get(dataIndex);
            }
        } else if ("faq_odd".equals(action)) {
            // Repeats the odd-entry rule from buildCategoryList, so the orphan resolves to the
            // last category on the page only when that page holds an odd number of entries.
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

    /**
     * Event data sent by the page.
     */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>("@Search", Codec.STRING), (d, v) -> d.search = v, d -> d.search)
            .addField(new KeyedCodec<>("QuickCmd", Codec.STRING), (d, v) -> d.quickCmd = v, d -> d.quickCmd)
            .addField(new KeyedCodec<>("BackTo", Codec.STRING), (d, v) -> d.backTo = v, d -> d.backTo)
            .build();

        /**
         * Fields that a given event does not carry stay null, which handleDataEvent relies on to
         * tell events apart.
         */
        private String action;
        private String search;
        private String quickCmd;
        private String backTo;
    }
}
