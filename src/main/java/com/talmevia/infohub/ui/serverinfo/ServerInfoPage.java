/*
 * Builds and drives a page that shows the server's name, description, version, first announcement
 * and a paged list of links, all read from the plugin's server-info config. build loads the layout
 * and content templates and fills the fixed sections. It then calls buildLinksSection and
 * bindEvents, which both read the config field that build sets and the shared currentPage counter.
 * handleDataEvent handles back, sidebar, prev/next and link events. Paging changes currentPage and
 * calls refreshUI, which resends only the links section and its bindings, while opening a link
 * closes the page and posts a clickable chat message.
 */
package com.talmevia.infohub.ui.serverinfo;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.MainHubPage;
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.IconUtils;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Server Info page - displays server links and announcements
 * Uses .ui template files for declarative UI definition
 */
public class ServerInfoPage extends InteractiveCustomUIPage<ServerInfoPage.PageEventData> {

    /**
     * Count of fixed link slots (#Link0 to #Link5) that the content template is addressed by;
     * config.links is cut into pages of this size, so 13 links give 3 pages.
     */
    private static final int LINKS_PER_PAGE = 6;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    /**
     * Assigned in build and read by buildLinksSection without a null check, so refreshUI depends
     * on build having run first.
     */
    private ServerInfoConfig config;
    /**
     * Zero-based page index shared by build, the event handler and refreshUI; buildLinksSection
     * pulls it back to the last page when it runs past the end.
     */
    private int currentPage = 0;

    public ServerInfoPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef) {
        // The codec given here turns each client event payload into a PageEventData for
        // handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events,
            @Nonnull Store<EntityStore> store) {
        // All UI work runs inside KsLang.run with this player's ref, and handleDataEvent does the
        // same for its event handling.
        KsLang.run(playerRef, () -> {
            // Load main layout
            ui.append("Pages/InfoHub/InfoHubLayout.ui");

            // Get config
            config = plugin.getPluginConfig().getServerInfoConfig();

            // Title
            ui.set("#MainContent #Title #TitleLabel.Text", plugin.translate("serverinfo.title").toUpperCase());

            // Load content template
            ui.append("#MainContent #Content", "Pages/InfoHub/ServerInfo/ServerInfoContent.ui");

            // Server name
            if (config.server != null && config.server.name != null) {
                // When the name or description is null nothing is set, so the template's own text
                // stays in place.
                ui.set("#MainContent #Content #ServerName.Text", config.server.name);
            }

            // Description
            if (config.server != null && config.server.description != null) {
                ui.set("#MainContent #Content #ServerDesc.Text", config.server.description);
            }

            // Version
            if (config.server != null && config.server.version != null) {
                // The version row is shown only when a version string exists; for a version "1.2"
                // the label reads the translated "serverinfo.version" text followed by ": 1.2".
                ui.set("#MainContent #Content #VersionSection.Visible", true);
                ui.set("#MainContent #Content #VersionLabel.Text", plugin.translate("serverinfo.version") + ": " + config.server.version);
            } else {
                ui.set("#MainContent #Content #VersionSection.Visible", false);
            }

            // Announcement
            if (config.announcements != null && !config.announcements.isEmpty()) {
                // Only the first announcement in the list is displayed; any later entries are not
                // used by this page.
                ServerInfoConfig.Announcement first = config.announcements.get(0);
                ui.set("#MainContent #Content #AnnouncementSection.Visible", true);
                // A null title falls back to the translated default heading, and a null text
                // becomes an empty string rather than leaving the template text.
                ui.set("#MainContent #Content #AnnouncementTitle.Text", first.title != null ? first.title : plugin.translate("serverinfo.announcement"));
                ui.set("#MainContent #Content #AnnouncementText.Text", first.text != null ? first.text : "");
            } else {
                ui.set("#MainContent #Content #AnnouncementSection.Visible", false);
            }

            // Build links section
            buildLinksSection(ui, events);

            // Setup back button
            SidebarHelper.setupBackButton(plugin, ui, events, true, "hub");

            // Quick Access Sidebars
            SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

            // Bind events
            bindEvents(events);
        });
    }

    /**
     * Build the paginated links section using the fixed link slots
     */
    private void buildLinksSection(UICommandBuilder ui, UIEventBuilder events) {
        // Reads the links through the config field that build assigned on this page.
        List<ServerInfoConfig.LinkDefinition> links = config.links;

        // A null or empty list hides the whole section and skips slot and pagination updates;
        // bindEvents exits on the same test, so no paging bindings are added either.
        if (links == null || links.isEmpty()) {
            ui.set("#MainContent #Content #LinksSection.Visible", false);
            return;
        }

        ui.set("#MainContent #Content #LinksSection.Visible", true);
        ui.set("#MainContent #Content #LinksTitle.Text", plugin.translate("serverinfo.links"));

        // Ceiling division of link count by page size: 6 links give 1 page, 7 give 2.
        int totalPages = (int) Math.ceil((double) links.size() / LINKS_PER_PAGE);
        // Pulls currentPage back when a "next" press or a shorter list left it past the end, e.g.
        // 7 links with currentPage 2 becomes 1; the list is non-empty here, so totalPages is at
        // least 1.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }

        // First link index for this page, e.g. page 1 starts at index 6.
        int startIndex = currentPage * LINKS_PER_PAGE;

        // Update existing link entries and show/hide based on data
        for (int i = 0; i < LINKS_PER_PAGE; i++) {
            String entryId = "#MainContent #Content #LinksSection #Link" + i;
            int dataIndex = startIndex + i;

            // All six slots are written on every call, so a short last page hides the leftover
            // slots; 7 links on page 1 show only #Link0.
            if (dataIndex < links.size()) {
                ServerInfoConfig.LinkDefinition link = links.get(dataIndex);

                ui.set(entryId + ".Visible", true);
                // The configured icon is passed through IconUtils.normalize with "Deco_Map" as the
                // fallback item id.
                ui.set(entryId + " #Icon.ItemId", IconUtils.normalize(link.icon, "Deco_Map"));
                ui.set(entryId + " #LinkLabel.Text", link.name);
                ui.set(entryId + " #LinkDesc.Text", link.description != null ? link.description : "");
                ui.set(entryId + " #LinkUrl.Text", link.url);
                ui.set(entryId + " #CopyButton.Text", plugin.translate("serverinfo.open_link"));

                // Bind click events with URL data
                String linkData = link.name + "|" + link.url;
                // The button and the whole entry below carry the same "name|url" payload, which
                // handleDataEvent splits at the first "|".
                events.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    entryId + " #CopyButton",
                    EventData.of("OpenLink", linkData),
                    false
                );
                events.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    entryId,
                    EventData.of("OpenLink", linkData),
                    false
                );
            } else {
                // Slots with no link on this page are hidden instead of cleared.
                ui.set(entryId + ".Visible", false);
            }
        }

        // Pagination controls
        ui.set("#MainContent #Content #LinksSection #LinksPagination #LinksPrevButton.Visible", currentPage > 0);
        // Next is shown only below the last page, and the page label only when there is more than
        // one page.
        ui.set("#MainContent #Content #LinksSection #LinksPagination #LinksNextButton.Visible", currentPage < totalPages - 1);
        ui.set("#MainContent #Content #LinksSection #LinksPagination #LinksPageInfo.Visible", totalPages > 1);

        ui.set("#MainContent #Content #LinksSection #LinksPagination #LinksPrevButton.Text", plugin.translate("nav.prev_short"));
        ui.set("#MainContent #Content #LinksSection #LinksPagination #LinksNextButton.Text", plugin.translate("nav.next_short"));
        // The translated page text has its {current} and {total} placeholders replaced with the
        // one-based page and the page count, e.g. "2" and "3".
        ui.set("#MainContent #Content #LinksSection #LinksPagination #LinksPageInfo.Text",
                plugin.translate("nav.page").replace("{current}", String.valueOf(currentPage + 1)).replace("{total}", String.valueOf(totalPages)));
    }

    /**
     * Bind pagination events
     */
    private void bindEvents(UIEventBuilder events) {
        // Must run after buildLinksSection, because it works out totalPages again from the same
        // list and trusts currentPage to be already pulled back into range.
        List<ServerInfoConfig.LinkDefinition> links = config != null ? config.links : null;

        if (links == null || links.isEmpty()) {
            return;
        }

        int totalPages = (int) Math.ceil((double) links.size() / LINKS_PER_PAGE);

        // Pagination
        if (currentPage > 0) {
            // Prev is bound only when an earlier page exists, matching its visibility.
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#MainContent #Content #LinksSection #LinksPagination #LinksPrevButton",
                    EventData.of("Action", "prev"), false);
        }

        // Next is bound only below the last page.
        if (currentPage < totalPages - 1) {
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#MainContent #Content #LinksSection #LinksPagination #LinksNextButton",
                    EventData.of("Action", "next"), false);
        }
    }

    /**
     * Only one event kind is handled per payload, checked in this order: backTo, quickCmd, action,
     * then openLink; the first field that matches ends the handling.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
            // Handle back navigation
            if (data.backTo != null) {
                navigateBack(data.backTo, ref, store);
                return;
            }

            // Handle quick access sidebar button clicks
            if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
                SidebarHelper.executeQuickAction(player, data.quickCmd);
                return;
            }

            // A "prev" on page 0 matches nothing here and falls through to the openLink check.
            if ("prev".equals(data.action) && currentPage > 0) {
                currentPage--;
                refreshUI();
                return;
            }

            // "next" has no upper bound at this point; the refresh lets buildLinksSection pull the
            // page back if it overshoots.
            if ("next".equals(data.action)) {
                currentPage++;
                refreshUI();
                return;
            }

            if (data.openLink != null) {
                // Splitting with limit 2 keeps every "|" after the first inside the URL part; a
                // payload with no "|" gives one part and is ignored.
                String[] parts = data.openLink.split("\\|", 2);
                if (parts.length == 2) {
                    String linkName = parts[0];
                    String linkUrl = parts[1];

                    // Close page
                    this.close();

                    // Show clickable link in chat
                    Message linkMessage = Message.raw("")
                        .insert(Message.raw(">>> ").color("#7a9cc6").bold(true))
                        .insert(Message.raw(linkName + ": ").color("#ffffff").bold(true))
                        .insert(Message.raw(linkUrl).link(linkUrl).color("#7a9cc6"));

                    // The chat line is a ">>> " prefix, the bold link name and the URL text with a
                    // link attached, sent to the player's own ref after the page has been closed.
                    player.getPlayerRef().sendMessage(linkMessage);
                }
            }
        });
    }

    /**
     * Navigate back to the specified page
     */
    private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Only the "hub" target opens a page; any other value does nothing.
        if ("hub".equals(target)) {
            MainHubPage hubPage = new MainHubPage(plugin, player, playerRef);
            player.getPageManager().openCustomPage(ref, store, hubPage);
        }
    }

    /**
     * Refresh UI after pagination
     */
    private void refreshUI() {
        // Fresh builders mean only the links section and paging bindings are sent, while the
        // header, announcement and sidebars are left untouched.
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        buildLinksSection(ui, events);
        bindEvents(events);

        sendUpdate(ui, events, false);
    }

    /**
     * Payload filled by the codec keys Action, OpenLink, QuickCmd and BackTo; any key the event
     * does not send stays null, which handleDataEvent relies on to pick the branch.
     */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (e, s) -> e.action = s, e -> e.action)
            .addField(new KeyedCodec<>("OpenLink", Codec.STRING), (e, s) -> e.openLink = s, e -> e.openLink)
            .addField(new KeyedCodec<>("QuickCmd", Codec.STRING), (e, s) -> e.quickCmd = s, e -> e.quickCmd)
            .addField(new KeyedCodec<>("BackTo", Codec.STRING), (e, s) -> e.backTo = s, e -> e.backTo)
            .build();

        private String action;
        private String openLink;
        private String quickCmd;
        private String backTo;
    }
}
