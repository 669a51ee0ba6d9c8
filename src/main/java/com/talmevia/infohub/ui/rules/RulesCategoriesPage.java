/*
 * Lists the rule categories from the rules config as clickable cards in a fixed pool of UI slots,
 * six rows per page, in one or two columns depending on the main display config. build stores the
 * category list in a field, fills the current page and pagination, and binds every slot once with
 * an Action value naming that slot. A later click is mapped back to a category by
 * resolveCategoryByAction, using the same page-offset arithmetic as the renderer, and opens a
 * RulesListPage for that category's id. Prev and Next change currentPage and resend only the list
 * and pagination through sendUpdate. categories is assigned only in build, so the event handler
 * depends on build having run first.
 */
package com.talmevia.infohub.ui.rules;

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
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.MainHubPage;
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.IconUtils;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Rules categories page with pagination support.
 *
 * <p>Features:
 * <ul>
 *   <li>6 rows per page (up to 12 categories in 2-column mode) with pagination
 *   <li>Configurable layout: 1 or 2 columns via main config
 *   <li>Back button returning to main hub
 * </ul>
 */
public class RulesCategoriesPage extends InteractiveCustomUIPage<RulesCategoriesPage.PageEventData> {

  /**
   * Gives 6 items per page in one column and 12 in two. The slot ids set and bound below
   * (#Single0-5, #Category0-11, #Row0-5, gaps 0-4) follow from this count.
   */
  private static final int ROW_COUNT = 6;

  private final InfoHubPlugin plugin;
  private final Player player;
  private final PlayerRef playerRef;
  /**
   * Reloaded from config on every build and reused by the handlers, so a click is resolved against
   * the list the player was last shown.
   */
  private List<RulesConfig.RuleCategory> categories;
  /**
   * Zero-based page index. It is changed by Prev/Next and clamped in buildCategoryList, and it
   * resets to 0 whenever a new page object is created.
   */
  private int currentPage = 0;

  public RulesCategoriesPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef) {
    super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
    this.plugin = plugin;
    this.player = player;
    this.playerRef = playerRef;
  }

  @Override
  public void build(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull UICommandBuilder ui,
      @Nonnull UIEventBuilder events,
      @Nonnull Store<EntityStore> store) {

    KsLang.run(
        playerRef,
        () -> {
          ui.append("Pages/InfoHub/InfoHubLayout.ui");

          // Set panel title
          categories = plugin.getPluginConfig().getRulesConfig().categories;
          ui.set("#MainContent #Title #TitleLabel.Text", plugin.translate("rules.title").toUpperCase());

          ui.append("#MainContent #Content", "Pages/InfoHub/Rules/CategoriesContent.ui");

          // Build category list and pagination
          buildCategoryList(ui);

          // Setup sidebars with back button
          SidebarHelper.setupBackButton(plugin, ui, events, true, "hub");
          SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

          // Bind events
          bindEvents(events);
        });
  }

  /**
   * Get the configured number of columns for the category list.
   */
  private int getColumns() {
    int c = plugin.getPluginConfig().getMainConfig().display.columns;
    // Any configured value other than 2, such as 0 or 3, falls back to one column.
    return (c == 2) ? 2 : 1;
  }

  /**
   * Build the category list with pagination.
   * Layout adapts to columns config: 1 = full-width rows, 2 = side-by-side pairs.
   * Uses pre-defined slot buttons (#Single0-5 / #Category0-11) that exist in the UI.
   */
  private void buildCategoryList(UICommandBuilder ui) {
    int columns = getColumns();
    int itemsPerPage = columns * ROW_COUNT;
    // For example, 13 categories in two columns give 12 per page and ceil(13/12.0)=2 pages. An
    // empty list gives 0 pages.
    int totalPages = (int) Math.ceil((double) categories.size() / itemsPerPage);

    // Ensure current page is valid
    if (currentPage >= totalPages && totalPages > 0) {
      // This pulls currentPage back when it has run past the last page, e.g. after a Next click or
      // after the config lost categories. With zero pages no clamp happens.
      currentPage = totalPages - 1;
    }

    int startIndex = currentPage * itemsPerPage;
    String listPath = "#MainContent #Content #CategoriesList";
    int rows = ROW_COUNT;

    if (columns == 1) {
      // ---- 1 COLUMN LAYOUT: Full-width rows ----
      // Hide all 2-column rows and separators
      for (int row = 0; row < rows; row++) {
        // Every element of the other layout is hidden explicitly, so switching the column setting
        // never leaves stale two-column rows visible. Gaps exist only between rows, hence five of
        // them.
        ui.set(listPath + " #Row" + row + ".Visible", false);
        if (row < rows - 1) {
          ui.set(listPath + " #RowGap" + row + ".Visible", false);
        }
      }
      ui.set(listPath + " #OddRow.Visible", false);

      // Show single-column rows with data
      for (int i = 0; i < rows; i++) {
        String btnId = listPath + " #Single" + i;
        int dataIndex = startIndex + i;
        boolean hasContent = dataIndex < categories.size();

        // Each single row and the gap after it are shown only when that slot has a category.
        ui.set(listPath + " #SingleRow" + i + ".Visible", hasContent);
        if (i < rows - 1) {
          ui.set(listPath + " #SGap" + i + ".Visible", hasContent);
        }

        if (hasContent) {
          RulesConfig.RuleCategory category = categories.get(dataIndex);
          ui.set(btnId + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
          ui.set(btnId + " #NameLabel.Text", category.name);
          ui.set(btnId + " #DescLabel.Text", category.description != null ? category.description : "");

          // A null rule list counts as 0. The "{count}" placeholder in the translated
          // "rules.count" string is replaced with the number.
          int ruleCount = category.rules != null ? category.rules.size() : 0;
          ui.set(btnId + " #CountLabel.Text",
              plugin.translate("rules.count").replace("{count}", String.valueOf(ruleCount)));
        }
      }
    } else {
      // ---- 2 COLUMN LAYOUT: Side-by-side pairs ----
      // Hide all single-column rows and separators
      for (int i = 0; i < rows; i++) {
        ui.set(listPath + " #SingleRow" + i + ".Visible", false);
        if (i < rows - 1) {
          ui.set(listPath + " #SGap" + i + ".Visible", false);
        }
      }

      // Show 2-column rows with data
      for (int row = 0; row < rows; row++) {
        boolean rowHasContent = false;

        for (int col = 0; col < 2; col++) {
          int slotIndex = row * 2 + col;
          String slotPath = listPath + " #Category" + slotIndex;
          // The slot and data offsets match, e.g. row 2, column 1 is slot 5; on page 1 in two
          // columns that is data index 12+5=17.
          int dataIndex = startIndex + (row * 2 + col);

          if (dataIndex < categories.size()) {
            RulesConfig.RuleCategory category = categories.get(dataIndex);
            rowHasContent = true;

            ui.set(slotPath + ".Visible", true);
            ui.set(slotPath + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
            ui.set(slotPath + " #NameLabel.Text", category.name);
            ui.set(slotPath + " #DescLabel.Text", category.description != null ? category.description : "");

            int ruleCount = category.rules != null ? category.rules.size() : 0;
            ui.set(slotPath + " #CountLabel.Text",
                plugin.translate("rules.count").replace("{count}", String.valueOf(ruleCount)));
          } else {
            ui.set(slotPath + ".Visible", false);
          }
        }

        // A row, its separator and its trailing gap are shown when at least one of its two slots
        // has data.
        ui.set(listPath + " #RowSep" + row + ".Visible", rowHasContent);
        ui.set(listPath + " #Row" + row + ".Visible", rowHasContent);
        if (row < rows - 1) {
          ui.set(listPath + " #RowGap" + row + ".Visible", rowHasContent);
        }
      }

      // Handle odd entry (1 item in the last row) for 2-col mode
      int totalOnPage = Math.min(categories.size() - startIndex, itemsPerPage);
      // For example, 17 categories on page 1 in two columns give min(17-12, 12)=5, which is odd.
      boolean isOdd = (totalOnPage % 2 == 1);

      if (isOdd) {
        // In that example oddRow is 2. That row, which holds only #Category4, is hidden, and index
        // 12+5-1=16 is shown instead in #OddEntry.
        int oddRow = totalOnPage / 2;
        ui.set(listPath + " #Row" + oddRow + ".Visible", false);
        if (oddRow < rows - 1) {
          ui.set(listPath + " #RowGap" + oddRow + ".Visible", false);
        }

        int oddDataIndex = startIndex + totalOnPage - 1;
        RulesConfig.RuleCategory category = categories.get(oddDataIndex);
        String oddPath = listPath + " #OddEntry";
        ui.set(listPath + " #OddRow.Visible", true);
        ui.set(oddPath + " #Icon.ItemId", IconUtils.normalize(category.icon, "Deco_Scroll"));
        ui.set(oddPath + " #NameLabel.Text", category.name);
        ui.set(oddPath + " #DescLabel.Text", category.description != null ? category.description : "");
        int ruleCount = category.rules != null ? category.rules.size() : 0;
        ui.set(oddPath + " #CountLabel.Text",
            plugin.translate("rules.count").replace("{count}", String.valueOf(ruleCount)));
      } else {
        ui.set(listPath + " #OddRow.Visible", false);
      }
    }

    // Update pagination
    buildPagination(ui, totalPages);
  }

  /**
   * Build pagination controls.
   */
  private void buildPagination(UICommandBuilder ui, int totalPages) {
    // Pagination is hidden for zero or one page, and none of its labels are set then.
    boolean showPagination = totalPages > 1;
    ui.set("#MainContent #Content #Pagination.Visible", showPagination);

    if (!showPagination) {
      return;
    }

    // Page indicator
    String pageText =
        plugin.translate("nav.page")
            .replace("{current}", String.valueOf(currentPage + 1))
            .replace("{total}", String.valueOf(totalPages));
    // The indicator is one-based, e.g. page index 1 of 3 reads as 2 of 3. Below, Prev is shown
    // only off the first page and Next only before the last.
    ui.set("#MainContent #Content #Pagination #PageIndicator.Text", pageText);

    // Previous button
    ui.set("#MainContent #Content #Pagination #PrevButton.Visible", currentPage > 0);
    ui.set("#MainContent #Content #Pagination #PrevButton.Text", "< " + plugin.translate("nav.prev"));

    // Next button
    ui.set("#MainContent #Content #Pagination #NextButton.Visible", currentPage < totalPages - 1);
    ui.set("#MainContent #Content #Pagination #NextButton.Text", plugin.translate("nav.next") + " >");
  }

  /**
   * All 6 single slots, 12 dual slots and the odd entry are bound whatever the column mode or page
   * content. Action values are "rule_s_N", "rule_d_N", "rule_odd", "prevPage" and "nextPage".
   */
  private void bindEvents(UIEventBuilder events) {
    String listPath = "#MainContent #Content #CategoriesList";

    // Single-column button bindings
    for (int i = 0; i < ROW_COUNT; i++) {
      events.addEventBinding(
          CustomUIEventBindingType.Activating,
          listPath + " #Single" + i,
          EventData.of("Action", "rule_s_" + i),
          false);
    }

    // Dual-column button bindings
    for (int i = 0; i < ROW_COUNT * 2; i++) {
      events.addEventBinding(
          CustomUIEventBindingType.Activating,
          listPath + " #Category" + i,
          EventData.of("Action", "rule_d_" + i),
          false);
    }

    // Odd entry binding (2-col mode only)
    events.addEventBinding(
        CustomUIEventBindingType.Activating,
        listPath + " #OddEntry",
        EventData.of("Action", "rule_odd"),
        false);

    // Pagination buttons
    events.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#MainContent #Content #Pagination #PrevButton",
        EventData.of("Action", "prevPage"),
        false);
    events.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#MainContent #Content #Pagination #NextButton",
        EventData.of("Action", "nextPage"),
        false);
  }

  @Override
  public void handleDataEvent(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull Store<EntityStore> store,
      @Nonnull PageEventData data) {

    // Handling order is back target, then quick command, then Action. An event without any of
    // these is ignored.
    KsLang.run(
        playerRef,
        () -> {
          // Handle back navigation via command buttons
          if (data.backTo != null) {
            navigateBack(data.backTo, ref, store);
            return;
          }

          // Handle quick action buttons
          if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
            SidebarHelper.executeQuickAction(player, data.quickCmd);
            return;
          }

          if (data.action == null) {
            return;
          }

          // Handle pagination
          if ("prevPage".equals(data.action)) {
            // Prev on the first page changes nothing and sends no update.
            if (currentPage > 0) {
              currentPage--;
              // A fresh builder carries only list and pagination commands, so the layout, sidebars
              // and bindings from build are not sent again.
              UICommandBuilder ui = new UICommandBuilder();
              buildCategoryList(ui);
              sendUpdate(ui, false);
            }
            return;
          }
          if ("nextPage".equals(data.action)) {
            // Bounds check handled in buildCategoryList
            currentPage++;
            UICommandBuilder ui = new UICommandBuilder();
            buildCategoryList(ui);
            sendUpdate(ui, false);
            return;
          }

          // Handle category click - resolve from current page's items
          RulesConfig.RuleCategory cat = resolveCategoryByAction(data.action);
          if (cat != null) {
            // The list page receives only the category id, not the category object.
            RulesListPage listPage = new RulesListPage(plugin, player, playerRef, cat.id);
            player.getPageManager().openCustomPage(ref, store, listPage);
            return;
          }
        });
  }

  private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
    // Only "hub" is acted on; any other target leaves this page open.
    if ("hub".equals(target)) {
      MainHubPage hubPage = new MainHubPage(plugin, player, playerRef);
      player.getPageManager().openCustomPage(ref, store, hubPage);
    }
  }

  /**
   * Resolve a category from a rule_s_/rule_d_/rule_odd action using the current page offset.
   */
  private RulesConfig.RuleCategory resolveCategoryByAction(String action) {
    // Uses the same itemsPerPage and startIndex formulas as buildCategoryList, so slot N maps to
    // the same category that was rendered there.
    int columns = getColumns();
    int itemsPerPage = columns * ROW_COUNT;
    int startIndex = currentPage * itemsPerPage;

    if (action.startsWith("rule_s_")) {
      // The 7 skipped characters are the "rule_s_" prefix. A non-numeric suffix makes
      // Integer.parseInt throw NumberFormatException.
      int slotIndex = Integer.parseInt(action.substring(7));
      int dataIndex = startIndex + slotIndex;
      if (dataIndex >= 0 && dataIndex < categories.size()) {
        return categories.get(dataIndex);
      }
    } else if (action.startsWith("rule_d_")) {
      int slotIndex = Integer.parseInt(action.substring(7));
      // For example, "rule_d_3" on page 1 in two columns gives 12+3=15, returned only if fewer
      // than 16 would be out of range, i.e. only when the list has more than 15 entries.
      int dataIndex = startIndex + slotIndex;
      if (dataIndex >= 0 && dataIndex < categories.size()) {
        return categories.get(dataIndex);
      }
    } else if ("rule_odd".equals(action)) {
      // The odd count is recomputed as when rendering. When the page holds an even number of
      // items, "rule_odd" resolves to null.
      int totalOnPage = Math.min(categories.size() - startIndex, itemsPerPage);
      if (totalOnPage % 2 == 1) {
        int oddDataIndex = startIndex + totalOnPage - 1;
        if (oddDataIndex >= 0 && oddDataIndex < categories.size()) {
          return categories.get(oddDataIndex);
        }
      }
    }
    return null;
  }

  /**
   * Event data for rules categories page interactions.
   *
   * <p>Events:
   * <ul>
   *   <li>action - Category click or pagination
   *   <li>quickCmd - Quick action buttons from sidebar
   *   <li>backTo - Back navigation
   * </ul>
   */
  public static class PageEventData {
    /**
     * Maps "Action", "QuickCmd" and "BackTo" onto the fields that handleDataEvent reads, with null
     * meaning not sent.
     */
    public static final BuilderCodec<PageEventData> CODEC =
        BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(
                new KeyedCodec<>("Action", Codec.STRING),
                (data, value) -> data.action = value,
                data -> data.action)
            .addField(
                new KeyedCodec<>("QuickCmd", Codec.STRING),
                (data, value) -> data.quickCmd = value,
                data -> data.quickCmd)
            .addField(
                new KeyedCodec<>("BackTo", Codec.STRING),
                (data, value) -> data.backTo = value,
                data -> data.backTo)
            .build();

    private String action;
    private String quickCmd;
    private String backTo;
  }
}
