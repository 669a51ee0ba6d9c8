/*
 * Builds the Team Members tab of the admin board from the draft's working and base team configs.
 * It supplies the header buttons, a card of four toggles, the filters, the list of ranks and
 * members, and one edit form for each kind. Ranks and members are linked by matching a member's
 * rank text against rank ids, ignoring case. Every toggle and field compares the working value
 * with the saved one to mark changes. Every setter lambda writes straight into the working draft
 * objects.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.ContentRules;
import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.config.TeamConfig;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;

/**
 * Team Members tab.
 *
 * One list carries both ranks and members.
 *
 * Each member is shown with their rank colour as a swatch.
 */
public final class TeamTab extends ContentTab {

    /**
     * The same id is passed to view(ID) on both forms, so both point back to this tab.
     */
    static final String ID = "team";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String navCount(AdminCtx c) {
        // Only members are counted here; ranks do not add to the nav number.
        return String.valueOf(c.draft().working().team().members.size());
    }

    @Override
    protected String title(AdminCtx c) {
        return c.t("ihadmin.team.title");
    }

    @Override
    protected String sub(AdminCtx c) {
        TeamConfig t = c.draft().working().team();
        // The rank count comes first and the member count second, so the message arguments must
        // follow that order.
        return c.t("ihadmin.team.sub", t.ranks.size(), t.members.size());
    }

    @Override
    protected List<BoardView.HeadBtn> buttons(AdminCtx c) {
        return List.of(new BoardView.HeadBtn("member", c.t("ihadmin.team.add_member")),
                new BoardView.HeadBtn("rank", c.t("ihadmin.team.add_rank")));
    }

    @Override
    protected Sel headButton(AdminCtx c, String verb) {
        // The verbs match the ids given in buttons(); any other verb returns null.
        if ("rank".equals(verb)) return create(c, Kind.RANK, null);
        if ("member".equals(verb)) return create(c, Kind.MEMBER, null);
        return null;
    }

    @Override
    protected Card card(AdminCtx c) {
        TeamConfig t = c.draft().working().team();
        TeamConfig s = c.draft().base().team();
        // Online status is read and written through ContentRules rather than a plain field, for
        // both the working and the base config.
        boolean online = ContentRules.onlineStatusShown(t);
        // A missing settings object counts as grouping by rank. The saved side uses the same
        // default, so null on both sides is not shown as changed.
        boolean byRank = t.settings == null || t.settings.groupByRank;
        boolean savedByRank = s.settings == null || s.settings.groupByRank;
        // Each toggle gets its label, sub-text, current working value, whether that value differs
        // from the base config, a false flag, and a lambda that flips the working value.
        return new Card()
                .toggle(new Card.Toggle(c.t("ihadmin.team.card.online"),
                        c.t("ihadmin.team.card.online_sub"),
                        online, online != ContentRules.onlineStatusShown(s), false,
                        () -> ContentRules.setOnlineStatusShown(t, !ContentRules.onlineStatusShown(t))))
                .toggle(new Card.Toggle(c.t("ihadmin.team.card.avatars"),
                        c.t("ihadmin.team.card.avatars_sub"),
                        t.showAvatars, t.showAvatars != s.showAvatars, false,
                        () -> t.showAvatars = !t.showAvatars))
                .toggle(new Card.Toggle(c.t("ihadmin.team.card.contact"),
                        c.t("ihadmin.team.card.contact_sub"),
                        t.showContactInfo, t.showContactInfo != s.showContactInfo, false,
                        () -> t.showContactInfo = !t.showContactInfo))
                .toggle(new Card.Toggle(c.t("ihadmin.team.card.by_rank"),
                        c.t("ihadmin.team.card.by_rank_sub"),
                        byRank, byRank != savedByRank, false, () -> {
                    // Settings are created on the first toggle so that the flip on the next line
                    // has an object to write to.
                    if (t.settings == null) t.settings = new TeamConfig.SettingsConfig();
                    t.settings.groupByRank = !t.settings.groupByRank;
                }));
    }

    @Override
    protected List<BoardView.Filter> filters(AdminCtx c) {
        return List.of(
                new BoardView.Filter("all", c.t("ihadmin.content.filter.all")),
                new BoardView.Filter("ranks", c.t("ihadmin.team.filter.ranks")),
                new BoardView.Filter("members", c.t("ihadmin.team.filter.members")),
                new BoardView.Filter("changed", c.t("ihadmin.content.filter.changed")));
    }

    @Override
    protected Sel resolve(AdminCtx c, String arg) {
        // A null or blank argument means nothing is selected.
        if (arg == null || arg.isBlank()) return null;
        // A leading '#' marks a member id and anything else is a rank id. For example "#3" gives
        // MEMBER and "admin" gives RANK.
        return arg.startsWith("#") ? new Sel(Kind.MEMBER, arg) : new Sel(Kind.RANK, arg);
    }

    @Override
    protected List<Row> rows(AdminCtx c, String filter) {
        InfoDraft d = c.draft();
        // The "changed" filter keeps only items whose draft state is non-null.
        boolean changed = "changed".equals(filter);
        List<Row> out = new ArrayList<>();

        // Both lists are fetched once, and the member list is reused to count the members of each
        // rank.
        List<DraftItem> ranks = d.items(Kind.RANK, null);
        List<DraftItem> members = d.items(Kind.MEMBER, null);

        // The rank section appears for every filter except "members".
        if (!"members".equals(filter)) {
            // The header count is the full rank list size, even when the "changed" filter hides
            // some of the rows.
            out.add(Row.head(null, c.t("ihadmin.team.head.ranks"), String.valueOf(ranks.size()))
                    .add(new Sel(Kind.RANK, "")));
            for (DraftItem r : ranks) {
                TeamConfig.RankDefinition rank = r.as(TeamConfig.RankDefinition.class);
                // The item is converted before this check, but rows without an id are dropped
                // before anything else reads it.
                if (r.id() == null) continue;
                if (changed && r.state() == null) continue;
                int count = 0;
                // Members are counted by comparing their rank text with the rank id, ignoring
                // case. A rank "Admin" counts members whose rank is "admin", but the member's text
                // is not trimmed here.
                for (DraftItem m : members) {
                    TeamConfig.TeamMember tm = m.as(TeamConfig.TeamMember.class);
                    if (tm != null && tm.rank != null && tm.rank.equalsIgnoreCase(r.id())) count++;
                }
                // The label uses or() to fall back from the rank name to its id. The sub-line gets
                // the member count and the colour.
                out.add(Row.item(new Sel(Kind.RANK, r.id()), 0,
                        or(rank.name, r.id()),
                        c.t("ihadmin.team.rank_sub", count, or(rank.color, "")))
                        .swatch(rank.color).state(r.state()));
            }
            // Rows for removed ranks follow the live ones in the same section.
            out.addAll(removedRows(c, Kind.RANK, null, 0));
        }

        if (!"ranks".equals(filter)) {
            out.add(Row.head(null, c.t("ihadmin.team.head.members"), String.valueOf(members.size()))
                    .add(new Sel(Kind.MEMBER, "")));
            for (DraftItem m : members) {
                TeamConfig.TeamMember tm = m.as(TeamConfig.TeamMember.class);
                // Entries that do not convert to a TeamMember are skipped.
                if (tm == null) continue;
                if (changed && m.state() == null) continue;
                // Each member's rank is looked up again through rank(), which scans the whole rank
                // list every time.
                TeamConfig.RankDefinition rank = rank(d, tm.rank);
                // The sub-line prefers the role and falls back to the UUID. The row is also
                // searchable by UUID.
                Row r = Row.item(new Sel(Kind.MEMBER, m.id()), 0,
                        or(tm.name, c.t("ihadmin.team.unnamed")),
                        or(tm.role, or(tm.uuid, "")))
                        .state(m.state()).search(tm.uuid);
                // A resolved rank gives a neutral chip with its name and colour swatch. An empty
                // or unknown rank gives the warning-coloured "no rank" chip.
                r = rank != null
                        ? r.chipA(or(rank.name, rank.id), "#c9c4baff").swatch(rank.color)
                        : r.chipA(c.t("ihadmin.team.chip.no_rank"), "#f18da0ff");
                out.add(r);
            }
            out.addAll(removedRows(c, Kind.MEMBER, null, 0));
        }
        return out;
    }

    /**
     * The member's rank text is trimmed before the case-insensitive comparison, and the first
     * matching rank wins. A null or blank id, or no match, returns null.
     */
    private static TeamConfig.RankDefinition rank(InfoDraft d, String id) {
        if (id == null || id.isBlank()) return null;
        for (DraftItem r : d.items(Kind.RANK, null)) {
            if (r.id() != null && r.id().equalsIgnoreCase(id.trim())) {
                return r.as(TeamConfig.RankDefinition.class);
            }
        }
        return null;
    }

    @Override
    protected String deleteText(AdminCtx c, Sel s) {
        // The prompt text is chosen by kind, and both variants take the item label from the draft.
        return s.kind() == Kind.RANK
                ? c.t("ihadmin.team.del.rank", c.draft().label(s.kind(), s.id()))
                : c.t("ihadmin.team.del.member", c.draft().label(s.kind(), s.id()));
    }

    @Override
    protected Form form(AdminCtx c, Sel s) {
        // Only RANK and MEMBER have forms; any other kind gives null.
        return switch (s.kind()) {
            case RANK -> rankForm(c, s);
            case MEMBER -> memberForm(c, s);
            default -> null;
        };
    }

    private Form rankForm(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        TeamConfig.RankDefinition r = d.find(Kind.RANK, s.id(), TeamConfig.RankDefinition.class);
        // When the rank is gone from the working draft, the removed-item form is shown instead.
        if (r == null) return removed(c, s);
        // The saved copy is null for a rank that was never saved, so every saved-side argument
        // below guards against null.
        TeamConfig.RankDefinition sv = (TeamConfig.RankDefinition) d.saved(Kind.RANK, s.id());
        List<DraftItem> ranks = d.items(Kind.RANK, null);

        // Ranks can be renamed but members cannot. The position is counted among all ranks.
        Form f = new Form(c.t("ihadmin.team.kind.rank"), or(r.name, s.id()))
                .state(d.state(Kind.RANK, s.id()))
                .id(c.t("ihadmin.content.id_line", s.id()))
                .position(position(ranks, s.id()), ranks.size())
                .duplicate(true).delete(true).rename(true).view(ID);

        f.add(Field.section(c.t("ihadmin.team.sec.rank")));
        f.add(Field.text("name", c.t("ihadmin.content.f.name"),
                        text("name", () -> r.name, v -> r.name = v,
                                () -> r.i18n, m -> r.i18n = m, sv != null ? sv.name : null,
                                sv != null ? sv.i18n : null))
                .max(60).placeholder(c.t("ihadmin.team.ph.rank_name"))
                .changed(changed(sv, r.name, sv != null ? sv.name : null)));

        // The limit of 9 fits a '#' plus eight hex digits.
        Field color = Field.input("color", c.t("ihadmin.team.f.color"), r.color, plain(v -> r.color = v))
                .max(9).placeholder("#FFAA00").hint(c.t("ihadmin.team.f.color_hint")).swatch(r.color)
                .changed(changed(sv, r.color, sv != null ? sv.color : null));
        // A blank colour is not flagged; only a non-blank value that Checks.color rejects with
        // null is flagged.
        if (r.color != null && !r.color.isBlank() && Checks.color(r.color) == null) {
            color.msg(c.t("ihadmin.team.msg.color_bad"), Tone.BAD);
        }
        f.add(color);
        return f;
    }

    private Form memberForm(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        TeamConfig.TeamMember m = d.find(Kind.MEMBER, s.id(), TeamConfig.TeamMember.class);
        // A member that is missing from the working draft gets the removed-item form as well.
        if (m == null) return removed(c, s);
        TeamConfig.TeamMember sv = (TeamConfig.TeamMember) d.saved(Kind.MEMBER, s.id());
        TeamConfig t = d.working().team();
        List<DraftItem> members = d.items(Kind.MEMBER, null);

        // The header shows the UUID in place of an id, or a no-UUID text when it is missing.
        Form f = new Form(c.t("ihadmin.team.kind.member"), or(m.name, c.t("ihadmin.team.unnamed")))
                .state(d.state(Kind.MEMBER, s.id()))
                .id(or(m.uuid, c.t("ihadmin.team.no_uuid")))
                .position(position(members, s.id()), members.size())
                .duplicate(true).delete(true).view(ID);

        f.add(Field.section(c.t("ihadmin.team.sec.player")));
        f.add(Field.pick("player", c.t("ihadmin.team.f.player"), or(m.name, ""), m.uuid,
                        () -> PickSources.players(c, c.t("ihadmin.team.pick.player")),
                        v -> {
                            // carries UUID and name — apply both, never the name alone
                            int bar = v.indexOf('|');
                            // The picked value is read as "uuid|name". For "abc|Steve", uuid
                            // becomes "abc" and name "Steve". With no bar, or a bar at index 0,
                            // the member is left unchanged.
                            if (bar <= 0) return;
                            m.uuid = v.substring(0, bar);
                            m.name = v.substring(bar + 1);
                        }, null)
                .action(c.t("ihadmin.team.pick.online")).placeholder(c.t("ihadmin.team.ph.player"))
                .initial(IhUi.initial(m.name)).markNew()
                .hint(c.t("ihadmin.team.f.player_hint")));

        Field name = Field.input("name", c.t("ihadmin.content.f.name"), m.name, plain(v -> m.name = v))
                .max(40).placeholder(c.t("ihadmin.team.ph.name"))
                .changed(changed(sv, m.name, sv != null ? sv.name : null));
        // A missing or blank name is flagged as an error but is not blocked.
        if (m.name == null || m.name.isBlank()) {
            name.msg(c.t("ihadmin.team.msg.name_missing"), Tone.BAD);
        }

        // The UUID is trimmed on write, and null stays null.
        Field uuid = Field.input("uuid", c.t("ihadmin.team.f.uuid"), m.uuid,
                        plain(v -> m.uuid = v == null ? null : v.trim()))
                .max(36).placeholder(c.t("ihadmin.team.ph.uuid"))
                .changed(changed(sv, m.uuid, sv != null ? sv.uuid : null));
        // An invalid UUID is an error, and an empty one gets only a muted note. A valid, non-empty
        // UUID shows no message.
        if (!Checks.uuidOrEmpty(m.uuid)) {
            uuid.msg(c.t("ihadmin.team.msg.uuid_bad"), Tone.BAD);
        } else if (m.uuid == null || m.uuid.isBlank()) {
            uuid.msg(c.t("ihadmin.team.msg.uuid_none"), Tone.MUTED);
        }
        f.add(Field.pair(name, uuid));

        f.add(Field.section(c.t("ihadmin.team.sec.role")));
        // The rank is resolved once, both for the display text and for the swatch. When it does
        // not resolve, the raw rank text is shown.
        TeamConfig.RankDefinition rank = rank(d, m.rank);
        Field rankField = Field.pick("rank", c.t("ihadmin.team.f.rank"),
                        rank != null ? or(rank.name, rank.id) : or(m.rank, ""), m.rank,
                        () -> PickSources.ranks(c, c.t("ihadmin.team.pick.rank"), m.rank),
                        v -> m.rank = v, () -> m.rank = null)
                .action(c.t("ihadmin.content.pick.choose"))
                .placeholder(c.t("ihadmin.team.ph.rank"))
                .swatch(rank != null ? rank.color : null)
                .changed(changed(sv, m.rank, sv != null ? sv.rank : null));
        // A non-blank rank that matches no rank id is flagged and names the missing id.
        if (m.rank != null && !m.rank.isBlank() && rank == null) {
            rankField.msg(c.t("ihadmin.team.msg.rank_missing", m.rank), Tone.BAD);
        }
        f.add(rankField);

        // Role and group share the member's single i18n map and are kept apart by their keys
        // "role" and "group".
        f.add(Field.text("role", c.t("ihadmin.team.f.role"),
                        text("role", () -> m.role, v -> m.role = v,
                                () -> m.i18n, mm -> m.i18n = mm, sv != null ? sv.role : null,
                                sv != null ? sv.i18n : null))
                .max(60).placeholder(c.t("ihadmin.team.ph.role"))
                .changed(changed(sv, m.role, sv != null ? sv.role : null)));

        // The same null-means-true default as in the card decides whether the hint says the group
        // is used or ignored.
        boolean byRank = t.settings == null || t.settings.groupByRank;
        f.add(Field.text("group", c.t("ihadmin.team.f.group"),
                        text("group", () -> m.group, v -> m.group = v,
                                () -> m.i18n, mm -> m.i18n = mm, sv != null ? sv.group : null,
                                sv != null ? sv.i18n : null))
                .max(40).placeholder(c.t("ihadmin.team.ph.group"))
                .hint(c.t(byRank ? "ihadmin.team.f.group_unused" : "ihadmin.team.f.group_used"))
                .changed(changed(sv, m.group, sv != null ? sv.group : null)));

        Field contact = Field.input("contact", c.t("ihadmin.team.f.contact"), m.contact,
                        plain(v -> m.contact = v))
                .max(80).placeholder(c.t("ihadmin.team.ph.contact"))
                .changed(changed(sv, m.contact, sv != null ? sv.contact : null));
        // A contact value gets a muted note when contact info display is turned off, since it is
        // stored but not shown.
        if (!t.showContactInfo && m.contact != null && !m.contact.isBlank()) {
            contact.msg(c.t("ihadmin.team.msg.contact_off"), Tone.MUTED);
        }
        f.add(contact);

        return f;
    }
}
