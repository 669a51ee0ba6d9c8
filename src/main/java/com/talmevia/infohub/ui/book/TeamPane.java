/*
 * Renders the team as one flat list of dynamically appended elements under #TmList: each group
 * with members gives a head element followed by member rows of up to three cells. Groups are first
 * flattened into items, then each item becomes a string key. The list is cleared and re-appended
 * only when the keys differ from those BookContext recorded, so element index i always matches
 * item i. Every render then refills all elements by index. A negative online count in the TeamView
 * turns off all online and offline display.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.MemberView;
import com.talmevia.infohub.book.TeamGroupView;
import com.talmevia.infohub.book.TeamView;

import java.util.ArrayList;
import java.util.List;

/** Team pane: a flat list of per-instance row elements, group heads and rows of up to three cells. */
public final class TeamPane {
    /**
     * Template appended for each group head item.
     */
    public static final String HEAD_UI = "Pages/InfoHub/InfoBookTeamHead.ui";
    /**
     * Template appended for each member row item, holding the Ma, Mb and Mc cells.
     */
    public static final String ROW_UI = "Pages/InfoHub/InfoBookMemberRow.ui";
    private static final String LIST = "#TmList";
    /** Cell ids inside a member row, left to right. */
    private static final String[] CELLS = {"Ma", "Mb", "Mc"};

    private final BookContext ctx;

    public TeamPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** A group head when members is null, otherwise one member row. */
    private record Item(TeamGroupView group, List<MemberView> members) {}

    public void render(UICommandBuilder ui) {
        TeamView tv = ctx.service().team(ctx.playerRef());
        List<TeamGroupView> groups = tv.groups() != null ? tv.groups() : List.of();

        List<Item> items = new ArrayList<>();
        for (TeamGroupView g : groups) {
            List<MemberView> members = g.members() != null ? g.members() : List.of();
            // A group with no members gets no head and no rows.
            if (members.isEmpty()) continue;
            items.add(new Item(g, null));
            // Chunks members three per row, e.g. 7 members give rows of 3, 3 and 1, so the items
            // are head, row, row, row.
            for (List<MemberView> row : BookModel.rows(members, 3)) {
                items.add(new Item(g, row));
            }
        }

        // Keys are "head|" plus group name or "row|" plus member names, so changes to other member
        // fields refill the elements without rebuilding.
        List<String> keys = new ArrayList<>();
        for (Item it : items) {
            if (it.members() == null) {
                keys.add("head|" + it.group().name());
                continue;
            }
            StringBuilder k = new StringBuilder("row");
            for (MemberView m : it.members()) {
                k.append('|').append(m.name());
            }
            keys.add(k.toString());
        }
        // Append order follows items, so "#TmList[i]" addresses item i; ctx.rows stores the keys
        // for the next comparison.
        if (!ctx.sameRows(LIST, keys)) {
            ui.clear(LIST);
            for (Item it : items) {
                ui.append(LIST, it.members() == null ? HEAD_UI : ROW_UI);
            }
            ctx.rows(LIST, keys);
        }

        // A negative online count means no status data, which hides dots and status labels and
        // keeps every member bright.
        boolean status = tv.online() >= 0;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            String s = LIST + "[" + i + "]";
            if (it.members() == null) {
                head(ui, s, it.group(), status);
            } else {
                // Only cells that have a member are written; the Mc cell of a two-member row is
                // never touched.
                for (int c = 0; c < it.members().size(); c++) {
                    member(ui, s + " #" + CELLS[c], it.members().get(c), status);
                }
            }
        }

        // Empty when no group has members, including when groups is null.
        ui.set("#TmEmpty.Visible", items.isEmpty());
        if (items.isEmpty()) {
            ui.set("#TmEmpty.Text", BookText.t("team.empty"));
        }
        ui.set("#TmNote.Text", BookText.t("team.note"));
        ctx.subtitle(status
                ? BookText.t("sub.team", Integer.valueOf(tv.total()), Integer.valueOf(tv.online()))
                : BookText.t("sub.team_count", Integer.valueOf(tv.total())));
        ctx.crumbs(BookText.t("nav.team"));
    }

    private static void head(UICommandBuilder ui, String s, TeamGroupView g, boolean status) {
        // In status mode the count reads online over total; otherwise it picks the singular or
        // plural member text by group size.
        int online = 0;
        for (MemberView m : g.members()) {
            if (m.online()) online++;
        }
        ui.set(s + " #ThName.Text", Spans.plain(g.name() == null ? "" : g.name()));
        ui.set(s + " #ThCount.Text", status
                ? BookText.t("team.group_count", Integer.valueOf(online), Integer.valueOf(g.members().size()))
                : BookText.t(g.members().size() == 1 ? "team.members_one" : "team.members",
                Integer.valueOf(g.members().size())));
    }

    private static void member(UICommandBuilder ui, String p, MemberView m, boolean status) {
        String rankColor = BookModel.readable(m.rankColor());
        // Online members are bright, and so is everyone when status is off, so nobody is dimmed
        // without status data.
        boolean bright = m.online() || !status;

        ui.set(p + "Body.Visible", true);

        // The ring is green only for an online member in status mode.
        Ui.background(ui, p + "Ring", status && m.online() ? "#24513cff" : "#222b39ff");
        // With an avatar the image shows; without one, the initial shows, colored by rank when
        // bright and faint otherwise.
        String avatar = Ui.assetPath(m.avatarAssetPath());
        ui.set(p + "Img.Visible", avatar != null);
        if (avatar != null) {
            ui.setObject(p + "Img.Background", Ui.texture(avatar));
        }
        ui.set(p + "Init.Visible", avatar == null);
        if (avatar == null) {
            ui.set(p + "Init.Text", BookModel.initial(m.name()));
            ui.set(p + "Init.Style.TextColor", bright ? rankColor : Ui.FAINT);
        }
        // The dim overlay covers only the avatar of an offline member; initials are dimmed by
        // their color instead.
        ui.set(p + "Dim.Visible", avatar != null && !bright);

        // Both dots are hidden when status is off.
        ui.set(p + "DotOn.Visible", status && m.online());
        ui.set(p + "DotOff.Visible", status && !m.online());

        ui.set(p + "Name.Text", m.name() == null ? "" : m.name());
        ui.set(p + "Name.Style.TextColor", bright ? Ui.TEXT : Ui.MUTED);
        ui.set(p + "Rank.Text", Spans.plain(m.rank() == null ? "" : m.rank()));
        ui.set(p + "Rank.Style.TextColor", rankColor);

        String role = Spans.plain(m.role() == null ? "" : m.role());
        // A non-blank contact is appended to the role, e.g. role "Builder" and contact "Discord"
        // give "Builder · Discord"; a blank role shows the contact alone.
        if (m.contact() != null && !m.contact().isBlank()) {
            role = role.isBlank() ? m.contact() : role + " \u00b7 " + m.contact();
        }
        ui.set(p + "Role.Text", role);

        ui.set(p + "St.Visible", status);
        if (status) {
            ui.set(p + "St.Text", BookText.t(m.online() ? "team.online" : "team.offline"));
            ui.set(p + "St.Style.TextColor", m.online() ? Ui.OK : Ui.FAINT);
        }
    }
}
