/*
 * Lists the announcements of the working draft and builds the edit form for one of them. Rows and
 * the tab subtitle test expiry against the current time in one fixed zone. The form reads the
 * working announcement, and its field setters change that object in place. It also reads the saved
 * copy, so each field can be flagged as changed; for a new item the saved copy is null and every
 * comparison is made against null. The form's view link has the form "news:" plus the id, and
 * resolve accepts ids both with and without that prefix.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.config.ServerInfoConfig.Announcement;
import com.talmevia.infohub.service.NewsLogic;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** News: list + the detailed form of an announcement. */
public final class NewsTab extends ContentTab {

    static final String ID = "news";

    /**
     * Read once, when the class loads; every expiry check in this tab uses this zone, so later
     * changes to the system default zone are not seen.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    @Override
    public String id() { return ID; }

    @Override
    public String navCount(AdminCtx c) {
        return String.valueOf(c.draft().working().serverInfo().announcements.size());
    }

    @Override
    protected String title(AdminCtx c) { return c.t("ihadmin.news.title"); }

    @Override
    protected String sub(AdminCtx c) {
        // All counts use one timestamp. Null entries are skipped for the pinned and expired counts
        // but still count toward the total, since that is the raw list size.
        List<Announcement> all = c.draft().working().serverInfo().announcements;
        long now = System.currentTimeMillis();
        int pinned = 0, expired = 0;
        for (Announcement a : all) {
            if (a == null) continue;
            if (a.pinned) pinned++;
            if (NewsLogic.isExpired(a, now, ZONE)) expired++;
        }
        return c.t("ihadmin.news.sub", all.size(), pinned, expired);
    }

    @Override
    protected List<BoardView.HeadBtn> buttons(AdminCtx c) {
        return List.of(new BoardView.HeadBtn("new", c.t("ihadmin.news.add")));
    }

    @Override
    protected Sel headButton(AdminCtx c, String verb) {
        // Only the "new" verb creates an item; any other verb yields null.
        return "new".equals(verb) ? create(c, Kind.NEWS, null) : null;
    }

    @Override
    protected List<BoardView.Filter> filters(AdminCtx c) {
        return List.of(
            new BoardView.Filter("all", c.t("ihadmin.content.filter.all")),
            new BoardView.Filter("active", c.t("ihadmin.news.filter.active")),
            new BoardView.Filter("pinned", c.t("ihadmin.news.filter.pinned")),
            new BoardView.Filter("expired", c.t("ihadmin.news.filter.expired")),
            new BoardView.Filter("changed", c.t("ihadmin.content.filter.changed")));
    }

    @Override protected Sel resolve(AdminCtx c, String arg) {
        if (arg == null || arg.isBlank()) return null;
        // The "news:" prefix is removed only when the raw argument is not already an existing id.
        // For example, "news:abc" becomes id "abc" unless an item is literally named "news:abc".
        // The 5 is the length of "news:".
        if (c.draft().find(Kind.NEWS, arg) == null && arg.startsWith("news:"))
            return new Sel(Kind.NEWS, arg.substring(5));
        return new Sel(Kind.NEWS, arg);
    }

    @Override
    protected List<Row> rows(AdminCtx c, String filter) {
        List<Row> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (DraftItem item : c.draft().items(Kind.NEWS, null)) {
            Announcement a = item.as(Announcement.class);
            // Items without an id are skipped, because a row's selection needs one.
            if (item.id() == null) continue;
            boolean expired = NewsLogic.isExpired(a, now, ZONE);
            // Unknown filter names, "all" included, keep every item; "changed" keeps any item that
            // has a non-null state.
            boolean keep = switch (filter) {
                case "active" -> !expired;
                case "pinned" -> a.pinned;
                case "expired" -> expired;
                case "changed" -> item.state() != null;
                default -> true;
            };
            if (!keep) continue;
            String type = NewsLogic.normalizeType(a.type);
            // The title falls back to the id. The subtitle joins the date label and the localized
            // name of the normalized type, so an unknown type is shown under the name of the type
            // it is treated as.
            Row r = Row.item(new Sel(Kind.NEWS, item.id()), 0,
                or(a.title, item.id()),
                NewsModel.dateLabel(a.date) + "  ·  " + c.t("ihadmin.news.type." + type))
                .state(item.state()).search(a.text);
            if (a.pinned) r = r.chipA(c.t("ihadmin.news.chip.pinned"), "#e9d3a0ff");
            if (expired) r = r.chipB(c.t("ihadmin.news.chip.expired"), "#f18da0ff");
            out.add(r);
        }
        // Removed items have no working announcement to test for pinned or expired, so they are
        // appended only under "all" and "changed".
        if ("all".equals(filter) || "changed".equals(filter)) {
            out.addAll(removedRows(c, Kind.NEWS, null, 0));
        }
        return out;
    }

    @Override
    protected Form form(AdminCtx c, Sel s) {
        if (s.kind() != Kind.NEWS) return null;
        InfoDraft d = c.draft();
        Announcement a = d.find(Kind.NEWS, s.id(), Announcement.class);
        // The working copy is gone, so the removed-item form is shown instead.
        if (a == null) return removed(c, s);
        Announcement sv = (Announcement) d.saved(Kind.NEWS, s.id());
        long now = System.currentTimeMillis();
        boolean expired = NewsLogic.isExpired(a, now, ZONE);

        Form f = new Form(c.t("ihadmin.news.kind"), or(a.title, s.id()))
            .state(d.state(Kind.NEWS, s.id()))
            .id(c.t("ihadmin.content.id_line", s.id()))
            .right(c.t("ihadmin.news.id_locked"))
            .duplicate(true).delete(true).view("news:" + s.id());

        // ---------------- Content -----------------------------------------
        f.add(Field.section(c.t("ihadmin.news.sec.content")));
        // Trimmed and lower-cased for pill selection, with null treated as "info". The setter
        // below still stores the picked value exactly as given.
        String type = a.type == null ? "info" : a.type.trim().toLowerCase(Locale.ROOT);
        List<Field.Opt> types = new ArrayList<>();
        for (String t : NewsLogic.TYPES)
            types.add(new Field.Opt(t, c.t("ihadmin.news.type." + t)));
        Field typeField = Field.pills("type", c.t("ihadmin.news.f.type"), types, type, v -> a.type = v)
            .changed(changed(sv, a.type, sv != null ? sv.type : null));
        // The check uses the lower-cased value, so "Info" in any casing counts as known and gets
        // no legacy note.
        if (!NewsLogic.TYPES.contains(type)) {
            // A type outside the known list: show it and the type it is treated as.
            typeField.extra(c.t("ihadmin.news.type.legacy", a.type,
                c.t("ihadmin.news.type." + NewsLogic.normalizeType(a.type))));
        }
        f.add(typeField);
        f.add(Field.text("title", c.t("ihadmin.news.f.title"),
                text("title", () -> a.title, v -> a.title = v,
                    () -> a.i18n, m -> a.i18n = m,
                    sv != null ? sv.title : null,
                    sv != null ? sv.i18n : null))
            .max(120).placeholder(c.t("ihadmin.news.ph.title"))
            .changed(changed(sv, a.title, sv != null ? sv.title : null)));
        f.add(Field.text("text", c.t("ihadmin.news.f.text"),
                text("text", () -> a.text, v -> a.text = v,
                    () -> a.i18n, m -> a.i18n = m,
                    sv != null ? sv.text : null,
                    sv != null ? sv.i18n : null))
            .area(110).max(2000).placeholder(c.t("ihadmin.news.ph.text"))
            .hint(c.t("ihadmin.content.markup_hint"))
            .changed(changed(sv, a.text, sv != null ? sv.text : null)));

        // ---------------- Timing -------------------------------------------
        f.add(Field.section(c.t("ihadmin.news.sec.time")));
        Field date = Field.input("date", c.t("ihadmin.news.f.date"), a.date,
            plain(v -> a.date = v))
            .placeholder(c.t("ihadmin.news.ph.date")).max(16)
            .changed(changed(sv, a.date, sv != null ? sv.date : null));
        // The publish date never gets the expired warning, because it passes false for both flags;
        // an empty value gets the "no date" note.
        dateMsg(c, date, a.date, false, false);
        Field expires = Field.input("expiresAt", c.t("ihadmin.news.f.expires"), a.expiresAt,
            plain(v -> a.expiresAt = v))
            .placeholder(c.t("ihadmin.news.ph.expires")).max(16)
            .changed(changed(sv, a.expiresAt, sv != null ? sv.expiresAt : null));
        // Only the expiry field passes the expired flag, so the warning appears here when the
        // value parses and the announcement has lapsed.
        dateMsg(c, expires, a.expiresAt, true, expired);
        f.add(Field.pair(date, expires));

        // ---------------- Display ------------------------------------------
        f.add(Field.toggle("pinned", c.t("ihadmin.news.f.pinned"),
            c.t("ihadmin.news.f.pinned_sub"), a.pinned, () -> a.pinned = !a.pinned)
            .changed(changed(sv, a.pinned, sv != null && sv.pinned)));

        // ---------------- Link ----------------------------------------------
        f.add(Field.section(c.t("ihadmin.news.sec.link")).markNew());
        // The target is parsed from the stored link. When there is none, targetName stays empty,
        // which makes the label field below fall back to its generic placeholder.
        String target = NewsLogic.linkTarget(a.link);
        String targetName = target != null ? PickSources.targetName(c, target) : "";
        Field link = Field.pick("link", c.t("ihadmin.news.f.link"), targetName, a.link,
                () -> PickSources.bookTargets(c, c.t("ihadmin.news.pick.link"), target,
                    PickSources.Targets.LINK),
                v -> a.link = NewsModel.storeLink(v),
                () -> a.link = null)
            .action(c.t("ihadmin.content.pick.choose"))
            .placeholder(c.t("ihadmin.news.ph.link"))
            .changed(changed(sv, a.link, sv != null ? sv.link : null));
        // A set link without a known, existing target gets a warning.
        if (a.link != null && !a.link.isBlank()
            && (target == null || !PickSources.targetExists(c, target))) {
            // This covers a link whose target cannot be parsed as well as one whose target no
            // longer exists.
            link.msg(c.t("ihadmin.news.msg.link_bad", a.link), Tone.WARN);
        }
        f.add(link);
        f.add(Field.text("linkLabel", c.t("ihadmin.news.f.link_label"),
                text("linkLabel", () -> a.linkLabel, v -> a.linkLabel = v,
                    () -> a.i18n, m -> a.i18n = m,
                    sv != null ? sv.linkLabel : null,
                    sv != null ? sv.i18n : null))
            .max(60)
            .placeholder(targetName.isEmpty() ? c.t("ihadmin.news.ph.link_label")
                : targetName)
            // no link, no label: the label field only shows when a link is set
            .visible(a.link != null && !a.link.isBlank())
            .changed(changed(sv, a.linkLabel, sv != null ? sv.linkLabel : null)));

        // ---------------- Visibility ----------------------------------------
        f.add(Field.section(c.t("ihadmin.news.sec.visibility")));
        // Permission is stored as typed, with no check of its value.
        Field perm = Field.input("permission", c.t("ihadmin.content.f.permission"),
                a.permission, plain(v -> a.permission = v))
            .placeholder(c.t("ihadmin.content.ph.permission")).max(80)
            .changed(changed(sv, a.permission, sv != null ? sv.permission : null));
        // The priority is shown as text and parsed by number(), which passes a 99 along with the
        // field name. The changed flag is set only when a saved copy exists and its priority
        // differs, so a new item never marks this field as changed.
        Field prio = Field.input("priority", c.t("ihadmin.news.f.priority"),
                String.valueOf(a.priority),
                number(c, s, "priority", c.t("ihadmin.news.f.priority"), 99,
                    n -> a.priority = n))
            .max(6).hint(c.t("ihadmin.news.f.priority_hint"))
            .changed(sv != null && sv.priority != a.priority);
        f.add(Field.pair(perm, prio));
        return f;
    }

    /** Reports a date's state on its field: bad, empty (muted note), or expired. */
    private static void dateMsg(AdminCtx c, Field f, String value, boolean expiry, boolean expired) {
        // States other than BAD, EMPTY and OK add no message.
        switch (Checks.date(value)) {
            case BAD -> f.msg(c.t("ihadmin.news.msg.date_bad"), Tone.BAD);
            case EMPTY -> f.msg(c.t(expiry ? "ihadmin.news.msg.never" : "ihadmin.news.msg.no_date"),
                Tone.MUTED);
            // An expiry that is set and valid shows a warning only when the announcement has
            // already expired.
            case OK -> { if (expired) f.msg(c.t("ihadmin.news.msg.expired"), Tone.WARN); }
            default -> { }
        }
    }
}
