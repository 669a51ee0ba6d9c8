/*
 * Shows a player the results of a global search across commands, FAQ entries and rules, and lets
 * them refine the query or open a result. build lays out the hub layout, runs the search for the
 * stored query and fills one section per result kind. refreshUI repeats the section filling as an
 * in-place update after a new search. The query and the latest results are instance state shared
 * by build, handleDataEvent and the section builders; the builders read results, so a search must
 * have run first. Events arrive as PageEventData and are dispatched in a fixed priority order.
 */
package com.talmevia.infohub.ui;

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
import com.talmevia.infohub.service.GlobalSearchService;
import com.talmevia.infohub.ui.commands.CommandDetailPage;

import javax.annotation.Nonnull;

public class SearchResultsPage extends InteractiveCustomUIPage<SearchResultsPage.PageEventData> {

    /**
     * Each section has this many fixed result slots, addressed with the suffixes 0 to 2. Any
     * results beyond that only turn on the section's More label and add no slots.
     */
    private static final int ITEMS_PER_SECTION = 3;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    /**
     * Updated from typed input in handleDataEvent, so it can differ from the query behind results
     * until the search button is pressed.
     */
    private String searchQuery;
    private GlobalSearchService.SearchResults results;

    public SearchResultsPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef, String query) {
        // Events from this page are decoded with PageEventData.CODEC, so every key bound in this
        // class (Type, Id, @SearchInput, Action) must be declared there.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.searchQuery = query;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
            ui.append("Pages/InfoHub/InfoHubLayout.ui");
            ui.append("#MainContent #Content", "Pages/InfoHub/SearchResultsContent.ui");

            // The search runs inside build, so results is set before the section builders below
            // read it, and every build call searches again.
            results = plugin.getGlobalSearchService().search(player.getPlayerRef(), searchQuery);

            String title = plugin.translate("hub.search.results") + ": \"" + searchQuery + "\"";
            ui.set("#MainContent #Title #TitleLabel.Text", title);

            ui.set("#MainContent #Content #ResultInfo #ResultCount.Text",
                   results.getTotalCount() + " " + plugin.translate("hub.search.results"));

            // The current query is shown as placeholder text rather than as the box value, so
            // pressing the button without typing reuses the stored searchQuery.
            ui.set("#MainContent #Content #SearchHeader #SearchBox.PlaceholderText", searchQuery);
            ui.set("#MainContent #Content #SearchHeader #SearchButton.Text", plugin.translate("hub.search.button"));

            ui.set("#MainContent #Content #ResultsList #NoResults #NoResultsLabel.Text",
                   plugin.translate("hub.search.no_results"));

            // With no results every section is hidden explicitly and none of the builders run, so
            // no result slot gets an event binding.
            if (results.isEmpty()) {
                ui.set("#MainContent #Content #ResultsList #NoResults.Visible", true);
                ui.set("#MainContent #Content #ResultsList #NoResults #NoResultsLabel.Text",
                       plugin.translate("hub.search.no_results"));
                ui.set("#MainContent #Content #ResultsList #CommandsSection.Visible", false);
                ui.set("#MainContent #Content #ResultsList #FaqSection.Visible", false);
                ui.set("#MainContent #Content #ResultsList #RulesSection.Visible", false);
            } else {
                ui.set("#MainContent #Content #ResultsList #NoResults.Visible", false);
                buildCommandResults(ui, events);
                buildFaqResults(ui, events);
                buildRuleResults(ui, events);
            }

            // The back button is given the target hub, the one target navigateBack acts on.
            SidebarHelper.setupBackButton(plugin, ui, events, true, "hub");
            SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

            bindEvents(events);
        });
    }

    /**
     * Fills the command section from results, which must be non-null. Every fixed slot is written
     * on each call, either filled or hidden, so slots left over from a larger earlier result set
     * are cleared during refreshUI.
     */
    private void buildCommandResults(UICommandBuilder ui, UIEventBuilder events) {
        if (results.getCommands().isEmpty()) {
            ui.set("#MainContent #Content #ResultsList #CommandsSection.Visible", false);
            return;
        }

        ui.set("#MainContent #Content #ResultsList #CommandsSection.Visible", true);
        ui.set("#MainContent #Content #ResultsList #CommandsSection #CommandsSectionTitle.Text",
               plugin.translate("section.commands") + " (" + results.getCommands().size() + ")");

        // Example: 5 commands give shown = 3, a title ending in (5), three filled slots and a
        // visible MoreCommands label; 1 command gives shown = 1, with slots 1 and 2 hidden.
        int shown = Math.min(ITEMS_PER_SECTION, results.getCommands().size());

        for (int i = 0; i < ITEMS_PER_SECTION; i++) {
            String selector = "#MainContent #Content #ResultsList #CommandsSection #CmdResult" + i;

            if (i < shown) {
                GlobalSearchService.CommandResult cmd = results.getCommands().get(i);

                ui.set(selector + ".Visible", true);
                ui.set(selector + " #CmdName.Text", "/" + cmd.name);
                // truncate cuts descriptions longer than 50 characters to 47 plus an ellipsis, and
                // turns a null description into empty text.
                ui.set(selector + " #CmdDesc.Text", truncate(cmd.description, 50));

                if (cmd.hasSubCommands) {
                    ui.set(selector + " #SubCmdIndicator.Visible", true);
                } else {
                    ui.set(selector + " #SubCmdIndicator.Visible", false);
                }

                // Activating a slot sends Type command and the command name as Id, which
                // handleResultClick turns into a CommandDetailPage.
                events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                        EventData.of("Type", "command").append("Id", cmd.name), false);
            } else {
                ui.set(selector + ".Visible", false);
            }
        }

        // The More label shows only when results exceed the slot count, and its text is set only
        // in that case.
        ui.set("#MainContent #Content #ResultsList #CommandsSection #MoreCommands.Visible",
               results.getCommands().size() > ITEMS_PER_SECTION);
        if (results.getCommands().size() > ITEMS_PER_SECTION) {
            ui.set("#MainContent #Content #ResultsList #CommandsSection #MoreCommands #MoreCommandsLabel.Text",
                   plugin.translate("common.more"));
        }
    }

    /**
     * Uses the same slot scheme as the command section, binding FAQ slots with Type faq and the
     * entry id; questions are shown without truncation.
     */
    private void buildFaqResults(UICommandBuilder ui, UIEventBuilder events) {
        if (results.getFaqEntries().isEmpty()) {
            ui.set("#MainContent #Content #ResultsList #FaqSection.Visible", false);
            return;
        }

        ui.set("#MainContent #Content #ResultsList #FaqSection.Visible", true);
        ui.set("#MainContent #Content #ResultsList #FaqSection #FaqSectionTitle.Text",
               plugin.translate("section.faq") + " (" + results.getFaqEntries().size() + ")");

        int shown = Math.min(ITEMS_PER_SECTION, results.getFaqEntries().size());

        for (int i = 0; i < ITEMS_PER_SECTION; i++) {
            String selector = "#MainContent #Content #ResultsList #FaqSection #FaqResult" + i;

            if (i < shown) {
                GlobalSearchService.FaqResult faq = results.getFaqEntries().get(i);

                ui.set(selector + ".Visible", true);
                ui.set(selector + " #FaqQuestion.Text", faq.question);
                ui.set(selector + " #FaqCategory.Text", faq.categoryName);

                events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                        EventData.of("Type", "faq").append("Id", faq.id), false);
            } else {
                ui.set(selector + ".Visible", false);
            }
        }

        ui.set("#MainContent #Content #ResultsList #FaqSection #MoreFaq.Visible",
               results.getFaqEntries().size() > ITEMS_PER_SECTION);
        if (results.getFaqEntries().size() > ITEMS_PER_SECTION) {
            ui.set("#MainContent #Content #ResultsList #FaqSection #MoreFaq #MoreFaqLabel.Text",
                   plugin.translate("common.more"));
        }
    }

    /**
     * Uses the same slot scheme again for rules, with a severity icon added to each filled slot.
     */
    private void buildRuleResults(UICommandBuilder ui, UIEventBuilder events) {
        if (results.getRules().isEmpty()) {
            ui.set("#MainContent #Content #ResultsList #RulesSection.Visible", false);
            return;
        }

        ui.set("#MainContent #Content #ResultsList #RulesSection.Visible", true);
        ui.set("#MainContent #Content #ResultsList #RulesSection #RulesSectionTitle.Text",
               plugin.translate("section.rules") + " (" + results.getRules().size() + ")");

        int shown = Math.min(ITEMS_PER_SECTION, results.getRules().size());

        for (int i = 0; i < ITEMS_PER_SECTION; i++) {
            String selector = "#MainContent #Content #ResultsList #RulesSection #RuleResult" + i;

            if (i < shown) {
                GlobalSearchService.RuleResult rule = results.getRules().get(i);

                ui.set(selector + ".Visible", true);
                ui.set(selector + " #RuleTitle.Text", rule.title);
                ui.set(selector + " #RuleCategory.Text", rule.categoryName);

                // Severity picks the icon's item id: critical, high and medium each get their own,
                // and any other string, including a differently cased one such as Critical, gets
                // the default scroll.
                String severityIcon = switch(rule.severity) {
                    case "critical" -> "Weapon_Sword_Iron";
                    case "high" -> "Ore_Prisma";
                    case "medium" -> "Ore_Gold";
                    default -> "Deco_Scroll";
                };
                ui.set(selector + " #SeverityIcon.ItemId", severityIcon);

                events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                        EventData.of("Type", "rule").append("Id", rule.id), false);
            } else {
                ui.set(selector + ".Visible", false);
            }
        }

        ui.set("#MainContent #Content #ResultsList #RulesSection #MoreRules.Visible",
               results.getRules().size() > ITEMS_PER_SECTION);
        if (results.getRules().size() > ITEMS_PER_SECTION) {
            ui.set("#MainContent #Content #ResultsList #RulesSection #MoreRules #MoreRulesLabel.Text",
                   plugin.translate("common.more"));
        }
    }

    private void bindEvents(UIEventBuilder events) {
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#MainContent #Content #SearchHeader #SearchBox",
                EventData.of("@SearchInput", "#MainContent #Content #SearchHeader #SearchBox.Value"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#MainContent #Content #SearchHeader #SearchButton",
                EventData.of("Action", "do_search"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        // Checks run in a fixed order and the first match returns: back navigation, quick sidebar
        // command, typed input, search button, then result click. An event carrying several of
        // these keys is handled only by the earliest matching branch.
        KsLang.run(playerRef, () -> {
            if (data.backTo != null) {
                navigateBack(data.backTo, ref, store);
                return;
            }

            if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
                SidebarHelper.executeQuickAction(player, data.quickCmd);
                return;
            }

            if (data.searchInput != null) {
                // Typing only stores the trimmed text; nothing is searched or redrawn until
                // do_search arrives.
                this.searchQuery = data.searchInput.trim();
                return;
            }

            // Queries under two characters are ignored without feedback; for example, typing a and
            // pressing search keeps the old results and title.
            if ("do_search".equals(data.action) && searchQuery != null && searchQuery.length() >= 2) {
                results = plugin.getGlobalSearchService().search(player.getPlayerRef(), searchQuery);
                refreshUI();
                return;
            }

            if (data.type != null && data.id != null) {
                handleResultClick(data.type, data.id, ref, store);
            }
        });
    }

    /**
     * Only the target hub is acted on; any other BackTo value leaves this page open.
     */
    private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
        if ("hub".equals(target)) {
            MainHubPage hubPage = new MainHubPage(plugin, player, playerRef);
            player.getPageManager().openCustomPage(ref, store, hubPage);
        }
    }

    /**
     * A command click opens the detail page for the clicked name through the player's page
     * manager, in place of this page.
     */
    private void handleResultClick(String type, String id, Ref<EntityStore> ref,
                                   Store<EntityStore> store) {
        switch (type) {
            case "command":
                CommandDetailPage detailPage = new CommandDetailPage(
                        plugin,
                        player,
                        playerRef,
                        id
                );
                player.getPageManager().openCustomPage(ref, store, detailPage);
                break;

            case "faq":
                break;

            case "rule":
                break;
        }
    }

    /**
     * Rewrites only the title, count and result sections as an update to the page already open,
     * without appending the layout, back button or sidebars again. Bindings are rebuilt alongside
     * because the result slots may now carry different ids.
     */
    private void refreshUI() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        String title = plugin.translate("hub.search.results") + ": \"" + searchQuery + "\"";
        ui.set("#MainContent #Title #TitleLabel.Text", title);

        if (results.isEmpty()) {
            ui.set("#MainContent #Content #ResultsList #NoResults.Visible", true);
            ui.set("#MainContent #Content #ResultsList #NoResults #NoResultsLabel.Text",
                   plugin.translate("hub.search.no_results"));
            ui.set("#MainContent #Content #ResultsList #CommandsSection.Visible", false);
            ui.set("#MainContent #Content #ResultsList #FaqSection.Visible", false);
            ui.set("#MainContent #Content #ResultsList #RulesSection.Visible", false);
        } else {
            ui.set("#MainContent #Content #ResultsList #NoResults.Visible", false);
            buildCommandResults(ui, events);
            buildFaqResults(ui, events);
            buildRuleResults(ui, events);
        }

        ui.set("#MainContent #Content #ResultInfo #ResultCount.Text",
               results.getTotalCount() + " " + plugin.translate("hub.search.results"));

        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    /**
     * Keeps the text within maxLength characters, suffix included: a 60-character text with
     * maxLength 50 becomes its first 47 characters plus three dots, 50 in all. maxLength must be
     * at least 3.
     */
    private String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 3) + "...";
    }

    /**
     * Decoded form of every event this page receives. Each field maps one event key and defaults
     * to null, and handleDataEvent tells event kinds apart by which fields are non-null.
     */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(
                        PageEventData.class, PageEventData::new
                )
                .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>("Type", Codec.STRING), (d, v) -> d.type = v, d -> d.type)
                .addField(new KeyedCodec<>("Id", Codec.STRING), (d, v) -> d.id = v, d -> d.id)
                .addField(new KeyedCodec<>("@SearchInput", Codec.STRING), (d, v) -> d.searchInput = v, d -> d.searchInput)
                .addField(new KeyedCodec<>("QuickCmd", Codec.STRING), (d, v) -> d.quickCmd = v, d -> d.quickCmd)
                .addField(new KeyedCodec<>("BackTo", Codec.STRING), (d, v) -> d.backTo = v, d -> d.backTo)
                .build();

        private String action;
        private String type;
        private String id;
        private String searchInput;
        private String quickCmd;
        private String backTo;
    }
}
