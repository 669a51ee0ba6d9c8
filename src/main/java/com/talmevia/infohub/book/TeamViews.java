/*
 * Builds the team tab from TeamConfig. Ranks are indexed by lower-cased id in priority order, each
 * named member becomes a MemberView, and members are put in buckets either by rank or by their
 * localized group. Online state comes from a snapshot of connected players taken by Online.now and
 * matched through TeamLogic.isOnline. It is shown only when statusVisible allows, and the reported
 * online count is otherwise -1. onlineAndTotal repeats the counting without building views, and
 * requestAvatars builds the team view to collect member names before asking the image service for
 * their avatars.
 */
package com.talmevia.infohub.book;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.talmevia.infohub.config.TeamConfig;
import com.talmevia.infohub.image.DynamicImageService;
import com.talmevia.infohub.service.TeamLogic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Team-Ansicht für das Buch: Mitglieder nach Rang oder Gruppe gegliedert, mit Online-Status und optionalen
 * Avatarbildern aus dem {@link DynamicImageService}.
 */
final class TeamViews {
    /**
     * Fallback colour passed to TeamLogic.liftColor when a member has no matching rank.
     */
    private static final String DEFAULT_RANK_COLOR = "#C9A45C";

    private TeamViews() {}

    /** Aktuell verbundene Spieler, nach UUID und kleingeschriebenem Namen. */
    record Online(Set<UUID> ids, Set<String> namesLower) {
        /**
         * Takes a snapshot of connected players; a missing universe or any exception while reading
         * leaves the sets empty, so no player is seen as connected.
         */
        static Online now() {
            Set<UUID> ids = new HashSet<>();
            Set<String> names = new HashSet<>();
            try {
                Universe universe = Universe.get();
                if (universe != null) {
                    for (PlayerRef p : universe.getPlayers()) {
                        if (p == null) continue;
                        ids.add(p.getUuid());
                        // Names are lower-cased with Locale.ROOT so matching does not depend on
                        // the default locale; a player with a null name still has its UUID
                        // recorded.
                        if (p.getUsername() != null) names.add(p.getUsername().toLowerCase(Locale.ROOT));
                    }
                }
            } catch (Exception ignored) {}
            return new Online(ids, names);
        }
    }

    /** Online-Status nur, wenn {@code showOnlineStatus} und (falls vorhanden) {@code settings.showOnlineStatus} gesetzt sind. */
    static boolean statusVisible(TeamConfig team) {
        return team.showOnlineStatus && (team.settings == null || team.settings.showOnlineStatus);
    }

    static TeamView team(BookCtx c) {
        TeamConfig team = c.cfg().getTeamConfig();
        // Without a team config or member list, the view is empty with both counts at zero.
        if (team == null || team.members == null) return new TeamView(List.of(), 0, 0);
        boolean showStatus = statusVisible(team);
        boolean showContact = team.showContactInfo;

        // images stays null when avatars are off, which later makes every avatar path null.
        DynamicImageService images = team.showAvatars ? c.plugin.getDynamicImageService() : null;
        Online online = Online.now();

        Map<String, TeamConfig.RankDefinition> ranks = new LinkedHashMap<>();
        // Ranks without an id are dropped; sorting by ascending priority before putIfAbsent means
        // that, of two ranks whose ids differ only in case, the one with the lower priority value
        // wins, and map order follows priority.
        if (team.ranks != null) team.ranks.stream().filter(r -> r != null && r.id != null)
                .sorted(Comparator.comparingInt(r -> r.priority))
                .forEach(r -> ranks.putIfAbsent(r.id.toLowerCase(Locale.ROOT), r));

        // Grouping by rank is the default when there is no settings block.
        boolean byRank = team.settings == null || team.settings.groupByRank;
        Map<String, List<MemberView>> groups = new LinkedHashMap<>();
        Map<String, String> groupNames = new LinkedHashMap<>();
        // In rank mode every defined rank gets a bucket up front, so groups appear in rank
        // priority order; buckets that stay empty are dropped later.
        if (byRank) {
            for (var e : ranks.entrySet()) {
                groups.put(e.getKey(), new ArrayList<>());
                groupNames.put(e.getKey(), c.loc(e.getValue().i18n, "name", e.getValue().name));
            }
        }
        int onlineCount = 0, total = 0;
        for (TeamConfig.TeamMember m : team.members) {
            // Null or unnamed members are skipped and do not add to total.
            if (m == null || m.name == null || m.name.isBlank()) continue;
            total++;
            // Rank lookup ignores case; for an unknown rank id, rank is null, so the raw rank
            // string is shown and the default colour applies.
            TeamConfig.RankDefinition rank = m.rank != null ? ranks.get(m.rank.toLowerCase(Locale.ROOT)) : null;
            boolean isOnline = TeamLogic.isOnline(m, online.ids(), online.namesLower());
            if (isOnline) onlineCount++;
            // Contact is blank unless showContactInfo is set, online is false whenever status is
            // hidden, and an avatar path needs both the image service and a viewer ref, keyed by
            // the viewer's UUID and the member name.
            MemberView view = new MemberView(
                    m.name.trim(),
                    rank != null ? c.loc(rank.i18n, "name", rank.name) : (m.rank != null ? m.rank : ""),
                    TeamLogic.liftColor(rank != null ? rank.color : null, DEFAULT_RANK_COLOR),
                    c.loc(m.i18n, "role", m.role),
                    showContact && m.contact != null ? m.contact : "",
                    showStatus && isOnline,
                    images != null && c.ref != null ? images.avatarPath(c.ref.getUuid(), m.name) : null);
            String groupKey;
            if (byRank) {
                // Members without a known rank go to the ~other bucket, which is created after all
                // rank buckets and so comes last, labelled with the localized other text.
                groupKey = rank != null ? rank.id.toLowerCase(Locale.ROOT) : "~other";
                groupNames.putIfAbsent(groupKey, c.tr("infohub.book.team.rank.other"));
            } else {
                String group = c.loc(m.i18n, "group", m.group);
                // Group keys are lower-cased, so differently cased group names share one bucket
                // labelled with the first spelling seen; a blank group goes to the ~all bucket.
                groupKey = group.isBlank() ? "~all" : group.toLowerCase(Locale.ROOT);
                groupNames.putIfAbsent(groupKey, group.isBlank() ? c.tr("infohub.book.team.group.all") : group);
            }
            groups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(view);
        }
        List<TeamGroupView> out = new ArrayList<>();
        for (var e : groups.entrySet()) {
            // Drops rank buckets that no member filled.
            if (e.getValue().isEmpty()) continue;
            // Online zuerst, sonst Reihenfolge der Konfiguration
            List<MemberView> members = new ArrayList<>(e.getValue());
            // List.sort is stable, so sorting on the negated online flag puts online members first
            // and keeps config order within each half; for example, [A off, B on, C off] becomes
            // [B, A, C].
            members.sort(Comparator.comparing((MemberView mv) -> !mv.online()));
            out.add(new TeamGroupView(groupNames.get(e.getKey()), members));
        }
        // An online count of -1 tells callers that status is hidden; total still counts every
        // named member.
        return new TeamView(out, showStatus ? onlineCount : -1, total);
    }

    /** {online, total} — online = -1, wenn der Status ausgeblendet ist. */
    static int[] onlineAndTotal(BookCtx c) {
        // Counts the same members as team() but builds no views and reads no ranks; online is -1
        // when statusVisible is false.
        TeamConfig team = c.cfg().getTeamConfig();
        if (team == null || team.members == null) return new int[]{0, 0};
        Online online = Online.now();
        int on = 0, total = 0;
        for (TeamConfig.TeamMember m : team.members) {
            if (m == null || m.name == null || m.name.isBlank()) continue;
            total++;
            if (TeamLogic.isOnline(m, online.ids(), online.namesLower())) on++;
        }
        return new int[]{statusVisible(team) ? on : -1, total};
    }

    /**
     * Fordert die Avatarbilder der angezeigten Teammitglieder an, sofern Avatare aktiviert sind.
     */
    static void requestAvatars(BookCtx c, Runnable onReady) {
        TeamConfig team = c.cfg().getTeamConfig();
        // Returns without running onReady when there is no team config, avatars are off, or there
        // is no viewer ref.
        if (team == null || !team.showAvatars || c.ref == null) return;
        List<String> names = new ArrayList<>();
        // Names come from the built team view, so only members the view shows are requested.
        for (TeamGroupView g : team(c).groups()) for (MemberView m : g.members()) names.add(m.name());
        c.plugin.getDynamicImageService().ensureAvatars(c.ref, names, onReady);
    }
}
