/*
 * Shows one FAQ category's questions in fixed slots, with paging and per-question expand and
 * collapse. The constructor resolves the category from config once. A missing category leaves the
 * question list empty, and the title falls back to the category id. build draws the layout and the
 * first list. handleDataEvent handles back, previous, next and toggle events. It changes
 * currentPage or expandedEntries, and refreshUI then resends only the question list and
 * pagination. Expanded state is kept by absolute question index, so it survives page changes.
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
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.ColorCodeParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * FAQ List Page
 * Questions of one FAQ category with expandable answers and pagination.
 */
public class FaqListPage extends InteractiveCustomUIPage<FaqListPage.PageEventData> {

    /**
     * Upper bound on questions per page, and also the number of slots drawn, Question0 to
     * Question4.
     */
    private static final int MAX_ITEMS_PER_PAGE = 5;
    /**
     * Colour for answer text where the answer's own codes set none.
     */
    private static final String DEFAULT_TEXT_COLOR = "#96a9be";

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final String categoryId;
    private final FaqConfig.FaqCategory category;
    private final List<FaqConfig.FaqEntry> questions;
    /**
     * Absolute indices into questions, not slot numbers.
     */
    private final Set<Integer> expandedEntries = new HashSet<>();
    /**
     * Zero-based. It is shown one-based in the page indicator.
     */
    private int currentPage = 0;

    public FaqListPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef, String categoryId) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.categoryId = categoryId;
        this.category = findCategory();
        // A null category or null question list both become an empty list, so later code never
        // checks for null.
        this.questions = category != null && category.questions != null ? category.questions : List.of();
        // Only index 0 starts expanded, and only when there is at least one question.
        if (plugin.getPluginConfig().getFaqConfig().settings.expandFirstAnswer && !questions.isEmpty()) {
            expandedEntries.add(0);
        }
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
            ui.append("Pages/InfoHub/InfoHubLayout.ui");

            // With no matching category, the raw id is shown upper-cased as the title.
            String categoryName = category != null ? category.name : categoryId;
            ui.set("#MainContent #Title #TitleLabel.Text", categoryName.toUpperCase());

            ui.append("#MainContent #Content", "Pages/InfoHub/Faq/FaqListContent.ui");
            ui.set("#MainContent #Content #Header #QuestionCount.Text",
                plugin.translate("faq.count").replace("{count}", String.valueOf(questions.size())));

            buildQuestionList(ui, events);

            // Navigation
            SidebarHelper.setupBackButton(plugin, ui, events, true, "faq");
        });
    }

    private FaqConfig.FaqCategory findCategory() {
        for (FaqConfig.FaqCategory cat : plugin.getPluginConfig().getFaqConfig().categories) {
            // A linear scan where the first category with an equal id wins. It returns null when
            // none matches.
            if (cat.id.equals(categoryId)) return cat;
        }
        return null;
    }

    private int getItemsPerPage() {
        int configured = plugin.getPluginConfig().getFaqConfig().settings.itemsPerPage;
        // Zero or negative settings use 5, and larger settings are capped at 5. For example, 8
        // gives 5 and 3 gives 3.
        if (configured <= 0) return MAX_ITEMS_PER_PAGE;
        return Math.min(configured, MAX_ITEMS_PER_PAGE);
    }

    private void buildQuestionList(UICommandBuilder ui, UIEventBuilder events) {
        int itemsPerPage = getItemsPerPage();
        // For example, 12 questions at 5 per page gives ceil(2.4) = 3 pages. An empty list gives 0
        // pages.
        int totalPages = (int) Math.ceil((double) questions.size() / itemsPerPage);
        // This clamps a page that no longer exists. With 0 pages, currentPage stays as it is, and
        // every slot ends up hidden because no data index is below 0.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }
        int startIndex = currentPage * itemsPerPage;

        // Fixed slots, hide unused
        for (int i = 0; i < MAX_ITEMS_PER_PAGE; i++) {
            String entryId = "#MainContent #Content #QuestionList #Question" + i;
            int dataIndex = startIndex + i;

            // i < itemsPerPage hides slots past the configured size. For example, with 3 per page,
            // Question3 and Question4 are hidden even when more questions exist.
            if (i < itemsPerPage && dataIndex < questions.size()) {
                FaqConfig.FaqEntry entry = questions.get(dataIndex);
                // dataIndex = currentPage * itemsPerPage + i. For example, slot 1 on page 2 at 5
                // per page is question 11.
                boolean isExpanded = expandedEntries.contains(dataIndex);

                ui.set(entryId + ".Visible", true);
                ui.set(entryId + " #TitleRow #QuestionText.Text", entry.question != null ? entry.question : "");
                ui.set(entryId + " #TitleRow #ExpandIcon.Text", isExpanded ? "▼" : "►");
                ui.set(entryId + " #AnswerSection.Visible", isExpanded);

                // Answer text is only set when expanded and non-null. A collapsed answer is simply
                // hidden by AnswerSection.Visible.
                if (isExpanded && entry.answer != null) {
                    // Answers with colour codes go to TextSpans, parsed with the default colour.
                    // Plain answers are set as Text.
                    if (ColorCodeParser.hasColorCodes(entry.answer)) {
                        ui.set(entryId + " #AnswerSection #AnswerText.TextSpans",
                            ColorCodeParser.parse(entry.answer, DEFAULT_TEXT_COLOR));
                    } else {
                        ui.set(entryId + " #AnswerSection #AnswerText.Text", entry.answer);
                    }
                }

                // The toggle event carries the absolute index as a string, which handleDataEvent
                // parses back and checks against the list size.
                events.addEventBinding(CustomUIEventBindingType.Activating, entryId,
                    EventData.of("Toggle", String.valueOf(dataIndex)), false);
            } else {
                ui.set(entryId + ".Visible", false);
            }
        }

        buildPagination(ui, events, totalPages);
    }

    private void buildPagination(UICommandBuilder ui, UIEventBuilder events, int totalPages) {
        // No pagination with one page or none. The indicator and buttons are then left untouched.
        boolean showPagination = totalPages > 1;
        ui.set("#MainContent #Content #Pagination.Visible", showPagination);

        if (!showPagination) return;

        // "{current}" is one-based, so page 0 shows as 1 of N.
        String pageText = plugin.translate("nav.page")
            .replace("{current}", String.valueOf(currentPage + 1))
            .replace("{total}", String.valueOf(totalPages));
        ui.set("#MainContent #Content #Pagination #PageIndicator.Text", pageText);

        ui.set("#MainContent #Content #Pagination #PrevButton.Visible", currentPage > 0);
        ui.set("#MainContent #Content #Pagination #PrevButton.Text", "< " + plugin.translate("nav.prev"));
        // The previous button is bound only when it is visible, that is, when a previous page
        // exists.
        if (currentPage > 0) {
            events.addEventBinding(CustomUIEventBindingType.Activating, "#MainContent #Content #Pagination #PrevButton",
                EventData.of("Action", "prevPage"), false);
        }

        ui.set("#MainContent #Content #Pagination #NextButton.Visible", currentPage < totalPages - 1);
        ui.set("#MainContent #Content #Pagination #NextButton.Text", plugin.translate("nav.next") + " >");
        // The next button is bound only when a later page exists, using the same last-page test as
        // its visibility.
        if (currentPage < totalPages - 1) {
            events.addEventBinding(CustomUIEventBindingType.Activating, "#MainContent #Content #Pagination #NextButton",
                EventData.of("Action", "nextPage"), false);
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
            // Back navigation
            if (data.backTo != null) {
                // Only "faq" opens the categories page. Any other back target is consumed and does
                // nothing.
                if ("faq".equals(data.backTo)) {
                    FaqCategoriesPage page = new FaqCategoriesPage(plugin, player, playerRef);
                    player.getPageManager().openCustomPage(ref, store, page);
                }
                return;
            }

            if ("prevPage".equals(data.action)) {
                // A guarded decrement, so a repeated or stale event cannot push the page below 0.
                if (currentPage > 0) {
                    currentPage--;
                    refreshUI();
                }
                return;
            }

            if ("nextPage".equals(data.action)) {
                // The page count is recomputed from current config rather than reused from the
                // last build.
                int totalPages = (int) Math.ceil((double) questions.size() / getItemsPerPage());
                if (currentPage < totalPages - 1) {
                    currentPage++;
                    refreshUI();
                }
                return;
            }

            if (data.toggle != null) {
                try {
                    int index = Integer.parseInt(data.toggle);
                    // An out-of-range index, or a non-numeric one caught below, is ignored without
                    // redrawing.
                    if (index >= 0 && index < questions.size()) {
                        // remove returns false when the index was not expanded, so this adds it. A
                        // second click removes it again.
                        if (!expandedEntries.remove(index)) {
                            expandedEntries.add(index);
                        }
                        refreshUI();
                    }
                } catch (NumberFormatException e) {
                    // Invalid index
                }
            }
        });
    }

    private void refreshUI() {
        // Fresh builders carry only the list and pagination updates, so the layout, title and back
        // button from build are not resent.
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        buildQuestionList(ui, events);
        sendUpdate(ui, events, false);
    }

    /**
     * Decoded from the event keys Action, Toggle and BackTo. A field stays null when its key is
     * absent, and handleDataEvent relies on that to tell events apart.
     */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>("Toggle", Codec.STRING), (d, v) -> d.toggle = v, d -> d.toggle)
            .addField(new KeyedCodec<>("BackTo", Codec.STRING), (d, v) -> d.backTo = v, d -> d.backTo)
            .build();

        private String action;
        private String toggle;
        private String backTo;
    }
}
