/*
 * Lists team members from the team config as paged cards sorted by rank priority, showing online
 * state, rank badge, role, description and avatars that load asynchronously. build indexes ranks
 * into rankMap; flattenMembers then pairs each member with its rank, or with a grey fallback, and
 * buildMemberList fills up to ten fixed slots for the current page. These steps share config,
 * rankMap, flattenedMembers and currentPage, and rankMap has to be filled before flattenMembers
 * runs, since it reads it. handleDataEvent handles back, sidebar, refresh and paging events, and
 * refresh and paging go through refreshUI, which resends only the member list and its bindings.
 */
package com.talmevia.infohub.ui.team;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.TeamConfig;
import com.talmevia.infohub.image.DynamicImageService;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.MainHubPage;
import com.talmevia.infohub.ui.SidebarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * UI page for displaying team members sorted by rank
 * Uses a fixed number of pre-loaded slots and shows/hides them based on current page
 * Supports online status with isPlayerOnline()
 */
public class TeamPage extends InteractiveCustomUIPage<TeamPage.PageEventData> {

    /**
     * Logger named "InfoHub", used on this page only for fine-level messages when an avatar
     * background is set.
     */
    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    // Number of member slots in the UI layout
    private static final int MAX_MEMBER_SLOTS = 10;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private TeamConfig config;
    /**
     * Rank definitions keyed by rank id; it is rebuilt on every build call.
     */
    private Map<String, TeamConfig.RankDefinition> rankMap;
    /**
     * Members in display order with their resolved ranks; refreshUI reuses this list, so a refresh
     * checks online state and avatars again but does not pick up membership changes until the next
     * build.
     */
    private List<FlattenedMember> flattenedMembers;
    /**
     * Clamped into range by buildMemberList on each rebuild.
     */
    private int currentPage = 0; // 0-indexed

    public TeamPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef) {
        // The codec given here turns each client event payload into a PageEventData for
        // handleDataEvent.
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
        // All UI work runs inside KsLang.run with this player's ref, and handleDataEvent does the
        // same for its event handling.
        KsLang.run(playerRef, () -> {
            // Load main layout
            ui.append("Pages/InfoHub/InfoHubLayout.ui");

            // Get config and build rank map
            config = plugin.getPluginConfig().getTeamConfig();
            rankMap = new HashMap<>();
            if (config.ranks != null) {
                for (TeamConfig.RankDefinition rank : config.ranks) {
                    // When two ranks share an id, the later one in config order replaces the
                    // earlier one.
                    rankMap.put(rank.id, rank);
                }
            }

            // Flatten all members sorted by rank priority
            flattenMembers();

            // Set title
            ui.set("#MainContent #Title #TitleLabel.Text", plugin.translate("team.title").toUpperCase());

            // Load content template
            ui.append("#MainContent #Content", "Pages/InfoHub/Team/TeamContent.ui");

            // Set description in header
            if (config.description != null) {
                // The description row is shown only when the config has a description; otherwise
                // it is hidden.
                ui.set("#MainContent #Content #Header #TeamDesc.Visible", true);
                ui.set("#MainContent #Content #Header #TeamDesc.Text", config.description);
            } else {
                ui.set("#MainContent #Content #Header #TeamDesc.Visible", false);
            }

            // Build member list using fixed slots
            buildMemberList(ui, events);

            // Setup back button
            SidebarHelper.setupBackButton(plugin, ui, events, true, "hub");

            // Quick Access Sidebars
            SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

            // Event bindings
            bindEvents(events);
        });
    }

    /**
     * Flatten members and sort by rank priority
     */
    private void flattenMembers() {
        // A new list is made on every call, so it is empty rather than null when there are no
        // members, and buildMemberList calls size() on it without a check.
        flattenedMembers = new ArrayList<>();

        if (config.members == null) {
            return;
        }

        // Sort by rank priority; unknown ranks go last
        List<TeamConfig.TeamMember> sortedMembers = new ArrayList<>(config.members);
        // Compares by rank priority, with a missing rank counted as 999; the list sort is stable,
        // so members of equal priority keep their config order, and a rank with a priority above
        // 999 sorts after the unknown ranks.
        sortedMembers.sort((a, b) -> {
            TeamConfig.RankDefinition rankA = rankMap.get(a.rank);
            TeamConfig.RankDefinition rankB = rankMap.get(b.rank);
            int priorityA = rankA != null ? rankA.priority : 999;
            int priorityB = rankB != null ? rankB.priority : 999;
            return Integer.compare(priorityA, priorityB);
        });

        for (TeamConfig.TeamMember member : sortedMembers) {
            // The fallback rank is made per member and never stored in rankMap; its id and name
            // take the raw rank string, or "unknown"/"Unknown" when that is null, with a grey
            // color.
            TeamConfig.RankDefinition rank = rankMap.get(member.rank);
            if (rank == null) {
                // Fallback rank for unknown rank IDs
                rank = new TeamConfig.RankDefinition();
                rank.id = member.rank != null ? member.rank : "unknown";
                rank.name = member.rank != null ? member.rank : "Unknown";
                rank.color = "#AAAAAA";
            }
            flattenedMembers.add(new FlattenedMember(member, rank));
        }
    }

    /**
     * Build the member list UI using fixed slots and current page
     */
    private void buildMemberList(UICommandBuilder ui, UIEventBuilder events) {
        // Calculate pagination
        int membersPerPage = Math.min(config.settings.itemsPerPage, MAX_MEMBER_SLOTS);
        // Keeps the page size at least 1 so the division below gives a real page count;
        // itemsPerPage 25 gives 10 after the cap, and 0 gives 1.
        if (membersPerPage < 1) membersPerPage = 1;
        // 23 members at 10 per page give 3 pages; no members give 0 pages, and the clamp below
        // then leaves currentPage unchanged.
        int totalPages = (int) Math.ceil((double) flattenedMembers.size() / membersPerPage);

        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }

        // Index of the first member on this page, e.g. page 2 at 10 per page starts at 20.
        int startIndex = currentPage * membersPerPage;

        // Update all member slots
        for (int i = 0; i < MAX_MEMBER_SLOTS; i++) {
            String entryId = "#MainContent #Content #MembersList #Member" + i;
            int dataIndex = startIndex + i;

            // Slots at or above membersPerPage stay hidden even when more members exist; with
            // itemsPerPage 4, slots 4 to 9 are never shown.
            if (i < membersPerPage && dataIndex < flattenedMembers.size()) {
                // Show this member
                FlattenedMember fm = flattenedMembers.get(dataIndex);
                TeamConfig.TeamMember member = fm.member;
                TeamConfig.RankDefinition rank = fm.rank;

                ui.set(entryId + ".Visible", true);

                // Online status using isPlayerOnline
                boolean isOnline = isPlayerOnline(member.uuid);

                // Set accent bar color based on online status
                String accentColor = isOnline ? "#2ecc71" : "#2a3a4a";
                // The card's accent bar is green for an online member and dark otherwise, whatever
                // showOnlineStatus says.
                ui.set(entryId + " #AccentBar.Background", accentColor);

                // Load the avatar into this slot's image and set it as the avatar background
                DynamicImageService dynamicImageService = plugin.getDynamicImageService();
                // With no image service, avatars are skipped; each visible slot passes its own
                // index i so it gets its own image.
                if (dynamicImageService != null) {
                    // Capture variables for lambda
                    final String memberName = member.name;

                    // The callback builds its own one-off update holding only this slot's avatar
                    // background and sends it apart from the builder used in this pass; a null
                    // asset path sends nothing.
                    dynamicImageService.loadPlayerAvatarToSlotAsync(playerRef, member.name, i, (assetPath) -> {
                        if (assetPath != null) {
                            // Set the Avatar background using the asset path
                            UICommandBuilder avatarUi = new UICommandBuilder();
                            // Drops the "UI/Custom/" prefix from the asset path, so
                            // "UI/Custom/A.png" becomes "A.png" before it is set as the texture.
                            String uiTexturePath = assetPath.replace("UI/Custom/", "");
                            PatchStyle patchStyle = new PatchStyle();
                            patchStyle.setTexturePath(Value.of(uiTexturePath));
                            avatarUi.setObject(entryId + " #AvatarSection #AvatarFrame #AvatarBg #Avatar.Background", patchStyle);
                            sendUpdate(avatarUi, new UIEventBuilder(), false);
                            LOGGER.fine("Set avatar background for " + memberName + ": " + uiTexturePath);
                        }
                    });
                }

                // Rank accent color for rank badge
                String accentColorRank = rank.color != null ? rank.color : "#4a7cc9";

                // Top row: name and online status
                ui.set(entryId + " #InfoSection #TopRow #MemberName.Text", member.name);

                // The indicator and its label follow showOnlineStatus; their color and text are
                // set only when they are shown.
                ui.set(entryId + " #InfoSection #TopRow #OnlineIndicator.Visible", config.settings.showOnlineStatus);
                ui.set(entryId + " #InfoSection #TopRow #OnlineLabel.Visible", config.settings.showOnlineStatus);
                if (config.settings.showOnlineStatus) {
                    String onlineColor = isOnline ? "#2ecc71" : "#7f8c8d";
                    ui.set(entryId + " #InfoSection #TopRow #OnlineIndicator.Background", onlineColor);
                    ui.set(entryId + " #InfoSection #TopRow #OnlineLabel.Text", isOnline ? plugin.translate("team.online") : plugin.translate("team.offline"));
                }

                // Middle row: rank badge and role
                ui.set(entryId + " #InfoSection #MiddleRow #RankBadge #RankBg.Background", accentColorRank);
                // Shows the resolved or fallback rank name, on a badge whose color falls back to
                // "#4a7cc9" when the rank has none.
                ui.set(entryId + " #InfoSection #MiddleRow #RankBadge #RankBg #RankLabel.Text", rank.name);

                // A null or empty role hides the role label; the description row below follows the
                // same rule.
                if (member.role != null && !member.role.isEmpty()) {
                    ui.set(entryId + " #InfoSection #MiddleRow #RoleLabel.Visible", true);
                    ui.set(entryId + " #InfoSection #MiddleRow #RoleLabel.Text", member.role);
                } else {
                    ui.set(entryId + " #InfoSection #MiddleRow #RoleLabel.Visible", false);
                }

                // Bottom row: description (if available)
                if (member.description != null && !member.description.isEmpty()) {
                    ui.set(entryId + " #InfoSection #BottomRow #DescLabel.Visible", true);
                    ui.set(entryId + " #InfoSection #BottomRow #DescLabel.Text", member.description);
                } else {
                    ui.set(entryId + " #InfoSection #BottomRow #DescLabel.Visible", false);
                }
            } else {
                // Hide this slot
                ui.set(entryId + ".Visible", false);
            }
        }

        // Update member count
        ui.set("#MainContent #Content #Header #MemberCount.Text", flattenedMembers.size() + " " + plugin.translate("team.members"));

        // Pagination controls in header
        String header = "#MainContent #Content #Header";
        // Paging controls appear only with more than one page, and each arrow only when a page
        // exists in that direction.
        if (totalPages > 1) {
            ui.set(header + " #PrevPageBtn.Visible", currentPage > 0);
            ui.set(header + " #NextPageBtn.Visible", currentPage < totalPages - 1);

            ui.set(header + " #PageInfo.Visible", true);
            // One-based page label, e.g. "2/3".
            ui.set(header + " #PageInfo.Text", (currentPage + 1) + "/" + totalPages);
        } else {
            ui.set(header + " #PrevPageBtn.Visible", false);
            ui.set(header + " #NextPageBtn.Visible", false);
            ui.set(header + " #PageInfo.Visible", false);
        }
    }

    /**
     * Check if a player is online using the plugin's getOnlinePlayer API
     */
    private boolean isPlayerOnline(String uuidString) {
        // A missing or empty uuid counts as offline without any lookup.
        if (uuidString == null || uuidString.isEmpty()) {
            return false;
        }
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, which is caught
            // below and treated as offline.
            UUID uuid = UUID.fromString(uuidString);
            return plugin.getOnlinePlayer(uuid) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Bind event handlers for interactive elements
     */
    private void bindEvents(UIEventBuilder events) {
        // All three header buttons are bound on every pass, whether or not they are visible;
        // handleDataEvent guards the prev action at page 0.
        String header = "#MainContent #Content #Header";

        // Refresh button
        events.addEventBinding(
                CustomUIEventBindingType.Activating,
                header + " #RefreshButton",
                EventData.of("Action", "refresh"),
                false);

        // Pagination buttons
        events.addEventBinding(
                CustomUIEventBindingType.Activating,
                header + " #PrevPageBtn",
                EventData.of("Action", "prevPage"),
                false);

        // Next is bound even on the last page; the refresh that follows pulls currentPage back.
        events.addEventBinding(
                CustomUIEventBindingType.Activating,
                header + " #NextPageBtn",
                EventData.of("Action", "nextPage"),
                false);
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull PageEventData data) {
        // Only one event kind is handled per payload, in this order: backTo, then quickCmd, then
        // action; the first that matches ends the handling.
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

            // In-place UI refresh
            if ("refresh".equals(data.action)) {
                // Refresh keeps the current page and re-reads online state and avatars for it.
                refreshUI();
            } else if ("prevPage".equals(data.action)) {
                // Prev is ignored at page 0 and sends no update.
                if (currentPage > 0) {
                    currentPage--;
                    refreshUI();
                }
            } else if ("nextPage".equals(data.action)) {
                // Next has no upper bound here; buildMemberList pulls it back to the last page
                // during the refresh.
                currentPage++;
                refreshUI();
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
     * Refresh the UI in-place (without recreating the page)
     */
    private void refreshUI() {
        // flattenMembers is not run again here, so the member list and rank pairing from the last
        // build are reused.
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        buildMemberList(ui, events);
        bindEvents(events);

        sendUpdate(ui, events, false);
    }

    /**
     * Helper class to hold member with its rank
     */
    private static class FlattenedMember {
        /**
         * The member and the rank resolved for it, which may be a fallback not found in rankMap.
         */
        final TeamConfig.TeamMember member;
        final TeamConfig.RankDefinition rank;

        FlattenedMember(TeamConfig.TeamMember member, TeamConfig.RankDefinition rank) {
            this.member = member;
            this.rank = rank;
        }
    }

    /**
     * Event data codec
     */
    public static class PageEventData {
        /**
         * Decodes the Action, QuickCmd and BackTo keys only; any key the event does not send
         * leaves its field null, which handleDataEvent relies on to pick the branch.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec
                .builder(PageEventData.class, PageEventData::new)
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
