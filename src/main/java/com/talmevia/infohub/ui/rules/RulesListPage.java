/*
 * Shows one rule category as a paged list of five fixed rule slots per page. build loads the
 * shared layout, finds the category by id in the plugin's rules config, fills the title and rule
 * count, then calls buildRuleList, which clamps currentPage, fills or hides each slot and finishes
 * with buildPagination. Clicks come back through handleDataEvent as PageEventData: back and
 * quick-access actions are checked first, the page arrows change currentPage and resend only the
 * list through refreshUI, and a rule index opens RuleDetailPage. The rules field is only set in
 * build, so the page-arrow and rule-index events depend on build having run first.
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
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.ColorCodeParser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Server Rules List Page
 * 5 items per page with pagination
 */
public class RulesListPage extends InteractiveCustomUIPage<RulesListPage.PageEventData> {

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final String categoryId;
    private RulesConfig.RuleCategory category;
    /**
     * Filled in build and never null afterwards, because a missing category or rule list becomes
     * an empty list.
     */
    private List<RulesConfig.Rule> rules;
    /**
     * Zero-based page index that survives refreshUI calls; buildRuleList pulls it back into range
     * whenever the rule count shrinks.
     */
    private int currentPage = 0;

    /**
     * Must match the number of #Rule0..#Rule4 slots that buildRuleList addresses, since the loop
     * runs exactly this many times.
     */
    private static final int ITEMS_PER_PAGE = 5;

    public RulesListPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef, String categoryId) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.categoryId = categoryId;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui, 
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // All building runs inside KsLang.run for this player, and handleDataEvent wraps its work
        // the same way.
        KsLang.run(playerRef, () -> {
        ui.append("Pages/InfoHub/InfoHubLayout.ui");

        category = findCategory();
        // The empty-list fallback lets every later size() and get() call skip its own null check.
        rules = category != null && category.rules != null ? category.rules : new ArrayList<>();

        // When no category matches, the raw category id is used as the title.
        String categoryName = category != null ? category.name : categoryId;
        ui.set("#MainContent #Title #TitleLabel.Text", categoryName.toUpperCase());

        ui.append("#MainContent #Content", "Pages/InfoHub/Rules/RulesListContent.ui");
        // The "{count}" placeholder gets the total across all pages, so 12 rules give 12, not the
        // five visible.
        ui.set("#MainContent #Content #Header #RuleCount.Text", 
            plugin.translate("rules.count").replace("{count}", String.valueOf(rules.size())));

        buildRuleList(ui, events);
        
        // Navigation
        SidebarHelper.setupBackButton(plugin, ui, events, true, "rules");
        
        // Quick Access sidebars (right side)
        SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);
        
        bindEvents(events);
        });
    }

    /**
     * A linear scan over the configured categories that returns the first exact, case-sensitive id
     * match, or null when none matches.
     */
    private RulesConfig.RuleCategory findCategory() {
        for (RulesConfig.RuleCategory cat : plugin.getPluginConfig().getRulesConfig().categories) {
            if (cat.id.equals(categoryId)) {
                return cat;
            }
        }
        return null;
    }

    private void buildRuleList(UICommandBuilder ui, UIEventBuilder events) {
        // Check if there are multiple pages BEFORE hiding rule entries
        int totalPages = (int) Math.ceil((double) rules.size() / ITEMS_PER_PAGE);
        // For example, 12 rules give ceil(2.4) = 3 pages, so a stale currentPage of 5 becomes 2.
        // With no rules totalPages is 0, currentPage is left as it is and every slot is hidden.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }

        // Pre-calculate actual rule based on current page
        int startIndex = currentPage * ITEMS_PER_PAGE;

        // Build list of 5 rule entries (fixed slots, hide unused)
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            String entryId = "#MainContent #Content #RulesList #Rule" + i;
            // dataIndex is the absolute position in rules, so on page 2 (index 1) slot 0 maps to
            // rule 5.
            int dataIndex = startIndex + i;

            if (dataIndex < rules.size()) {
                RulesConfig.Rule rule = rules.get(dataIndex);
                ui.set(entryId + ".Visible", true);
                // The shown number is that absolute position plus one, so numbering continues
                // across pages instead of restarting at #1.
                ui.set(entryId + " #RuleNumber.Text", "#" + (dataIndex + 1));
                
                // Set title with color code support
                if (rule.title != null && ColorCodeParser.hasColorCodes(rule.title)) {
                    // Color-coded titles go to TextSpans with a default color, and plain titles go
                    // to Text.
                    ui.set(entryId + " #RuleTitle.TextSpans", ColorCodeParser.parse(rule.title, "#bfcdd5"));
                } else {
                    ui.set(entryId + " #RuleTitle.Text", rule.title);
                }

                String shortText = rule.getShortText();
                
                // Set description with color code support
                if (shortText != null && ColorCodeParser.hasColorCodes(shortText)) {
                    ui.set(entryId + " #RuleDesc.TextSpans", ColorCodeParser.parse(shortText, "#96a9be"));
                } else {
                    // A null short text clears the label with an empty string rather than leaving
                    // the previous page's text in a reused slot.
                    ui.set(entryId + " #RuleDesc.Text", shortText != null ? shortText : "");
                }

                // Severity indicator
                String severityColor = getSeverityColor(rule.severity);
                ui.set(entryId + " #SeverityIndicator.Background", severityColor);
                ui.set(entryId + " #SeverityLabel.Text", formatSeverity(rule.severity));

                // Consequence (optional)
                if (rule.consequence != null && !rule.consequence.isEmpty()) {
                    ui.set(entryId + " #ConsequenceSection.Visible", true);
                    ui.set(entryId + " #ConsequenceLabel.Text", rule.consequence);
                } else {
                    // Hiding the section explicitly matters because slots are reused when the page
                    // changes.
                    ui.set(entryId + " #ConsequenceSection.Visible", false);
                }

                // The event carries the absolute index as a string; handleDataEvent parses it and
                // checks its range before use.
                events.addEventBinding(CustomUIEventBindingType.Activating, entryId, 
                    EventData.of("RuleIndex", String.valueOf(dataIndex)), false);
            } else {
                // Hidden slots get no click binding, so only filled slots can send a RuleIndex.
                ui.set(entryId + ".Visible", false);
            }
        }

        buildPagination(ui, events, totalPages);
    }

    private void buildPagination(UICommandBuilder ui, UIEventBuilder events, int totalPages) {
        // The pager is hidden for zero or one page, and nothing else in it is set then.
        boolean showPagination = totalPages > 1;
        ui.set("#MainContent #Content #Pagination.Visible", showPagination);

        if (!showPagination) return;

        // Page indicator - use translation
        String pageText = plugin.translate("nav.page")
            .replace("{current}", String.valueOf(currentPage + 1))
            .replace("{total}", String.valueOf(totalPages));
        ui.set("#MainContent #Content #Pagination #PageIndicator.Text", pageText);

        // Previous button
        ui.set("#MainContent #Content #Pagination #PrevButton.Visible", currentPage > 0);
        ui.set("#MainContent #Content #Pagination #PrevButton.Text", "< " + plugin.translate("nav.prev"));
        // The Prev binding is added only when the button is visible, so the first page never sends
        // prevPage.
        if (currentPage > 0) {
            events.addEventBinding(CustomUIEventBindingType.Activating, "#MainContent #Content #Pagination #PrevButton",
                EventData.of("Action", "prevPage"), false);
        }

        // Next button
        ui.set("#MainContent #Content #Pagination #NextButton.Visible", currentPage < totalPages - 1);
        ui.set("#MainContent #Content #Pagination #NextButton.Text", plugin.translate("nav.next") + " >");
        // The Next binding is likewise added only when a later page exists.
        if (currentPage < totalPages - 1) {
            events.addEventBinding(CustomUIEventBindingType.Activating, "#MainContent #Content #Pagination #NextButton",
                EventData.of("Action", "nextPage"), false);
        }
    }

    /**
     * Severity is matched case-insensitively in synonym pairs, such as low or info. Null or
     * unknown values get white.
     */
    private String getSeverityColor(String severity) {
        if (severity == null) return "#FFFFFF";
        switch (severity.toLowerCase()) {
            case "low":
            case "info": return "#3498db";
            case "medium":
            case "warning": return "#f39c12";
            case "high":
            case "severe": return "#e74c3c";
            case "critical":
            case "ban": return "#8e44ad";
            default: return "#FFFFFF";
        }
    }

    /**
     * Uses the same synonym pairs as getSeverityColor but returns translated labels. An unknown
     * severity is shown as written, and null gives an empty label.
     */
    private String formatSeverity(String severity) {
        if (severity == null) return "";
        switch (severity.toLowerCase()) {
            case "low":
            case "info": return plugin.translate("rules.severity.low");
            case "medium":
            case "warning": return plugin.translate("rules.severity.medium");
            case "high":
            case "severe": return plugin.translate("rules.severity.high");
            case "critical":
            case "ban": return plugin.translate("rules.severity.critical");
            default: return severity;
        }
    }

    /**
     * Empty hook, called from both build and refreshUI.
     */
    private void bindEvents(UIEventBuilder events) {
        // Quick access buttons are handled by SidebarHelper
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                 @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
        // Handle back navigation
        if (data.backTo != null) {
            navigateBack(data.backTo, ref, store);
            return;
        }

        // Handle quick access button (only for quickCmd if specified)
        if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
            SidebarHelper.executeQuickAction(player, data.quickCmd);
            return;
        }

        if ("prevPage".equals(data.action)) {
            if (currentPage > 0) {
                currentPage--;
                refreshUI();
            }
            return;
        }

        if ("nextPage".equals(data.action)) {
            // The page count is recomputed from the current rules, using the same formula as
            // buildRuleList.
            int totalPages = (int) Math.ceil((double) rules.size() / ITEMS_PER_PAGE);
            if (currentPage < totalPages - 1) {
                currentPage++;
                refreshUI();
            }
            return;
        }

        if (data.ruleIndex != null) {
            try {
                int index = Integer.parseInt(data.ruleIndex);
                // Out-of-range indexes are ignored, and a non-numeric string is caught below, so a
                // bad event leaves the page unchanged.
                if (index >= 0 && index < rules.size()) {
                    RulesConfig.Rule rule = rules.get(index);
                    RuleDetailPage detailPage = new RuleDetailPage(
                        plugin, player, playerRef, rule, index + 1);
                    player.getPageManager().openCustomPage(ref, store, detailPage);
                }
            } catch (NumberFormatException e) {
                // Invalid index
            }
        }
        });
    }

    private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Only the "rules" target is handled; any other backTo value is ignored.
        if ("rules".equals(target)) {
            RulesCategoriesPage page = new RulesCategoriesPage(plugin, player, playerRef);
            player.getPageManager().openCustomPage(ref, store, page);
        }
    }

    private void refreshUI() {
        // Only the list and pagination are rebuilt here; the layout, title and sidebars set in
        // build are not sent again.
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        buildRuleList(ui, events);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    public static class PageEventData {
        /**
         * Decodes event payload keys into string fields. Action and RuleIndex match the EventData
         * keys this page binds, and an absent key leaves its field null.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>("RuleIndex", Codec.STRING), (d, v) -> d.ruleIndex = v, d -> d.ruleIndex)
            .addField(new KeyedCodec<>("QuickCmd", Codec.STRING), (d, v) -> d.quickCmd = v, d -> d.quickCmd)
            .addField(new KeyedCodec<>("BackTo", Codec.STRING), (d, v) -> d.backTo = v, d -> d.backTo)
            .build();

        private String action;
        private String ruleIndex;
        private String quickCmd;
        private String backTo;
    }
}
