/*
 * Renders a configured custom page inside the InfoHub layout and chooses its content by page type.
 * TEXT and GRID show one text block. LIST shows entries five at a time with title, subtitle and
 * content. FAQ_STYLE shows the same entries as collapsible rows. build draws the whole page,
 * including the back button and quick-access sidebars. handleDataEvent handles back, quick-action,
 * expand-all, collapse-all and per-entry toggle events. currentPage and expandedEntries live in
 * the instance, and refreshUI rebuilds only the content area after a change.
 */
package com.talmevia.infohub.ui.custom;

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
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.MainHubPage;
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.ColorCodeParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class CustomPageRenderer extends InteractiveCustomUIPage<CustomPageRenderer.PageEventData> {
    /**
     * Matches the five slots #Entry0 to #Entry4 that the list and FAQ builders address.
     */
    private static final int ITEMS_PER_PAGE = 5;
    /**
     * Passed to ColorCodeParser.parse as the default color for coded content.
     */
    private static final String DEFAULT_TEXT_COLOR = "#96a9be";

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final CustomPagesConfig.CustomPage pageConfig;

    /**
     * Zero-based page index; the list and FAQ builders lower it to the last page when it points
     * past the end.
     */
    private int currentPage = 0;
    /**
     * Holds absolute entry indices, not slot numbers, so an entry's open state follows the entry
     * across pages and survives each refreshUI.
     */
    private Set<Integer> expandedEntries = new HashSet<>();

    public CustomPageRenderer(InfoHubPlugin plugin, Player player, PlayerRef playerRef,
            CustomPagesConfig.CustomPage pageConfig) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.pageConfig = pageConfig;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
        ui.append("Pages/InfoHub/InfoHubLayout.ui");

        ui.set("#MainContent #Title #TitleLabel.Text", pageConfig.title.toUpperCase());

        // GRID reuses the text layout, so a grid page renders exactly like a TEXT page.
        switch (pageConfig.type) {
            case TEXT:
                buildTextPage(ui, events);
                break;
            case LIST:
                buildListPage(ui, events);
                break;
            case FAQ_STYLE:
                buildFaqStylePage(ui, events);
                break;
            case GRID:
                buildTextPage(ui, events);
                break;
        }

        // The back button targets "hub", the only backTo value that handleDataEvent acts on.
        SidebarHelper.setupBackButton(plugin, ui, events, true, "hub");
        SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);
        });
    }

    private void buildTextPage(UICommandBuilder ui, UIEventBuilder events) {
        ui.append("#MainContent #Content", "Pages/InfoHub/Custom/TextPageContent.ui");

        if (pageConfig.content != null) {
            // Coded content is sent as styled TextSpans; plain content is set as Text, so no
            // parsing happens for uncoded strings.
            if (ColorCodeParser.hasColorCodes(pageConfig.content)) {
                ui.set("#MainContent #Content #ContentWrapper #TextContent.TextSpans",
                    ColorCodeParser.parse(pageConfig.content, DEFAULT_TEXT_COLOR));
            } else {
                ui.set("#MainContent #Content #ContentWrapper #TextContent.Text", pageConfig.content);
            }
        }
    }

    private void buildListPage(UICommandBuilder ui, UIEventBuilder events) {
        ui.append("#MainContent #Content", "Pages/InfoHub/Custom/ListPageContent.ui");

        List<CustomPagesConfig.ListEntry> entries = pageConfig.entries;
        // Null and empty lists both show a count of 0 and touch no entry slots.
        if (entries == null || entries.isEmpty()) {
            ui.set("#MainContent #Content #Header #EntryCount.Text", plugin.translate("custom.entries_count").replace("{count}", "0"));
            return;
        }

        ui.set("#MainContent #Content #Header #EntryCount.Text", plugin.translate("custom.entries_count").replace("{count}", String.valueOf(entries.size())));

        // For example, 12 entries give ceil(12/5) = 3 pages, and page 2 starts at index 10,
        // showing entries 10 and 11 in slots 0 and 1 and hiding slots 2 to 4.
        int totalPages = (int) Math.ceil(entries.size() / (double) ITEMS_PER_PAGE);
        // totalPages is at least 1 here because empty lists returned earlier, so the clamp always
        // lands on a valid page.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }
        int startIndex = currentPage * ITEMS_PER_PAGE;

        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            String entryId = "#MainContent #Content #EntryList #Entry" + i;
            int dataIndex = startIndex + i;

            if (dataIndex < entries.size()) {
                CustomPagesConfig.ListEntry entry = entries.get(dataIndex);

                ui.set(entryId + ".Visible", true);
                ui.set(entryId + " #HeaderRow #EntryTitle.Text", entry.title != null ? entry.title : "");
                ui.set(entryId + " #HeaderRow #EntrySubtitle.Text", entry.subtitle != null ? entry.subtitle : "");

                // When content is null, neither Text nor TextSpans is set, so the slot keeps
                // whatever the content template supplies.
                if (entry.content != null) {
                    if (ColorCodeParser.hasColorCodes(entry.content)) {
                        ui.set(entryId + " #ContentSection #EntryContent.TextSpans",
                            ColorCodeParser.parse(entry.content, DEFAULT_TEXT_COLOR));
                    } else {
                        ui.set(entryId + " #ContentSection #EntryContent.Text", entry.content);
                    }
                }

            } else {
                ui.set(entryId + ".Visible", false);
            }
        }

    }

    private void buildFaqStylePage(UICommandBuilder ui, UIEventBuilder events) {
        ui.append("#MainContent #Content", "Pages/InfoHub/Custom/FaqStylePageContent.ui");

        List<CustomPagesConfig.ListEntry> entries = pageConfig.entries;
        if (entries == null || entries.isEmpty()) {
            ui.set("#MainContent #Content #Header #EntryCount.Text", plugin.translate("custom.entries_count").replace("{count}", "0"));
            return;
        }

        ui.set("#MainContent #Content #Header #EntryCount.Text", plugin.translate("custom.entries_count").replace("{count}", String.valueOf(entries.size())));

        // The expand-all and collapse-all buttons are bound only when there are entries to act on.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#MainContent #Content #Header #ExpandAllButton",
            EventData.of("Action", "expandAll"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#MainContent #Content #Header #CollapseAllButton",
            EventData.of("Action", "collapseAll"), false);

        int totalPages = (int) Math.ceil(entries.size() / (double) ITEMS_PER_PAGE);
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }
        int startIndex = currentPage * ITEMS_PER_PAGE;

        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            String entryId = "#MainContent #Content #EntryList #Entry" + i;
            int dataIndex = startIndex + i;

            if (dataIndex < entries.size()) {
                CustomPagesConfig.ListEntry entry = entries.get(dataIndex);
                // Looked up by dataIndex, so slot 0 on page 2 checks entry 5.
                boolean isExpanded = expandedEntries.contains(dataIndex);

                ui.set(entryId + ".Visible", true);
                ui.set(entryId + " #TitleRow #EntryTitle.Text", entry.title != null ? entry.title : "");
                ui.set(entryId + " #TitleRow #ExpandIcon.Text", isExpanded ? "▼" : "►");
                ui.set(entryId + " #ContentSection.Visible", isExpanded);

                // Content is filled only for open rows, so collapsed rows skip color parsing.
                if (isExpanded && entry.content != null) {
                    if (ColorCodeParser.hasColorCodes(entry.content)) {
                        ui.set(entryId + " #ContentSection #EntryContent.TextSpans",
                            ColorCodeParser.parse(entry.content, DEFAULT_TEXT_COLOR));
                    } else {
                        ui.set(entryId + " #ContentSection #EntryContent.Text", entry.content);
                    }
                }

                // The whole entry row is clickable and sends its absolute index as a string in
                // Toggle.
                events.addEventBinding(CustomUIEventBindingType.Activating, entryId,
                    EventData.of("Toggle", String.valueOf(dataIndex)), false);

            } else {
                ui.set(entryId + ".Visible", false);
            }
        }

    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
        // Any backTo value ends handling here, but only "hub" opens a new page; other values do
        // nothing.
        if (data.backTo != null) {
            if ("hub".equals(data.backTo)) {
                MainHubPage hubPage = new MainHubPage(plugin, player, playerRef);
                player.getPageManager().openCustomPage(ref, store, hubPage);
            }
            return;
        }


        // Quick actions come from the sidebars set up in build and skip any content refresh.
        if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
            SidebarHelper.executeQuickAction(player, data.quickCmd);
            return;
        }

        // Marks every index from 0 to size-1 as open, including entries on pages not currently
        // shown.
        if ("expandAll".equals(data.action)) {
            if (pageConfig.entries != null) {
                for (int i = 0; i < pageConfig.entries.size(); i++) {
                    expandedEntries.add(i);
                }
            }
            refreshUI();
            return;
        }

        if ("collapseAll".equals(data.action)) {
            expandedEntries.clear();
            refreshUI();
            return;
        }


        if (data.toggle != null) {
            try {
                // A non-numeric Toggle value throws here and is ignored without a refresh.
                int index = Integer.parseInt(data.toggle);
                if (expandedEntries.contains(index)) {
                    // Set has only remove(Object), so the int is boxed and removed as a value
                    // rather than as a position.
                    expandedEntries.remove(index);
                } else {
                    expandedEntries.add(index);
                }
                refreshUI();
            } catch (NumberFormatException ignored) {
            }
        }
        });
    }

    /**
     * Sends fresh builders holding only the content-area commands, so the title, sidebars and back
     * button from build stay untouched. Only LIST and FAQ_STYLE content is rebuilt; any other type
     * leaves the area empty after the clear.
     */
    private void refreshUI() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        // Clearing first keeps the re-appended content template from being stacked on top of the
        // old one.
        ui.clear("#MainContent #Content");

        switch (pageConfig.type) {
            case LIST:
                buildListPage(ui, events);
                break;
            case FAQ_STYLE:
                buildFaqStylePage(ui, events);
                break;
            default:
                break;
        }

        sendUpdate(ui, events, false);
    }

    /**
     * Decoded event payload; only the fields whose keys are present in an event are set, and the
     * others stay null.
     */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.<PageEventData>builder(
                PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>("Toggle", Codec.STRING), (d, v) -> d.toggle = v, d -> d.toggle)
            .addField(new KeyedCodec<>("QuickCmd", Codec.STRING), (d, v) -> d.quickCmd = v, d -> d.quickCmd)
            .addField(new KeyedCodec<>("BackTo", Codec.STRING), (d, v) -> d.backTo = v, d -> d.backTo)
            .build();

        private String action;
        private String toggle;
        private String quickCmd;
        private String backTo;
    }
}
