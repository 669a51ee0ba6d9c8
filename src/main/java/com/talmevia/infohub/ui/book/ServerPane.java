/*
 * Renders the server page from the service's ServerView. The name falls back to the hub title when
 * it is blank after markup is stripped. The description and address rows are hidden when null or
 * blank. The stats and links lists are rebuilt only when their row keys change, using the same
 * BookContext cache as other panes. Link buttons are bound on every render to "link:" plus the
 * link id.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.LinkView;
import com.talmevia.infohub.book.ServerView;
import com.talmevia.infohub.book.StatView;

import java.util.ArrayList;
import java.util.List;

/**
 * Server page: name, description and address, the stats list, and the
 * configured links — clicking a link posts it to the player's chat.
 */
public final class ServerPane {

    /** One stat row (label, value, small line under it). */
    private static final String STAT_UI = "Pages/InfoHub/InfoBookStat.ui";
    /** One link row. */
    private static final String LINK_UI = "Pages/InfoHub/InfoBookLink.ui";

    /**
     * Stat rows are addressed as "#SvStats[i]".
     */
    private static final String STATS = "#SvStats";
    /**
     * Link rows are addressed as "#SvLinks[i]".
     */
    private static final String LINKS = "#SvLinks";

    private final BookContext ctx;

    public ServerPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** Pure: the label of a stat — a custom stat carries its own name in {@code sub}. */
    private static String label(StatView s) {
        // A "custom" stat takes its label from sub with markup stripped. Any other key is looked
        // up as "server.stat." plus the key.
        return "custom".equals(s.key()) ? Spans.plain(s.sub()) : BookText.t("server.stat." + s.key());
    }

    /** Pure: the line under a stat's value — only the online stat has one (its record). */
    private static String sub(StatView s) {
        // A custom stat gets "" because its sub has already been used as the label. A null sub
        // also gives "".
        return "custom".equals(s.key()) || s.sub() == null ? "" : s.sub();
    }

    public void render(UICommandBuilder ui, Binds binds) {
        ServerView sv = ctx.service().server(ctx.playerRef());
        List<StatView> stats = sv.stats() != null ? sv.stats() : List.of();
        List<LinkView> links = sv.links() != null ? sv.links() : List.of();

        String name = Spans.plain(sv.name());
        // Markup is stripped before the blank check, so a name that is only colour codes also
        // falls back to the hub title.
        ui.set("#SvName.Text", name.isBlank() ? Spans.plain(ctx.service().hubTitle(ctx.playerRef())) : name);
        boolean desc = sv.description() != null && !sv.description().isBlank();
        ui.set("#SvDesc.Visible", desc);
        if (desc) {
            // Unlike the name, the description is handed to Ui.text without stripping.
            Ui.text(ui, "#SvDesc", sv.description(), Ui.BODY);
        }
        boolean address = sv.address() != null && !sv.address().isBlank();
        ui.set("#SvAddrRow.Visible", address);
        if (address) {
            ui.set("#SvAddrHead.Text", BookText.t("server.address"));
            ui.set("#SvAddr.Text", sv.address());
        }

        ui.set("#SvStatsBox.Visible", !stats.isEmpty());
        ui.set("#SvStatsHead.Text", BookText.t("server.stats"));
        List<String> keys = new ArrayList<>();
        for (StatView s : stats) {
            // The key includes the value, so a changing stat, such as a player count, redraws the
            // rows.
            keys.add(s.key() + "|" + s.sub() + "|" + s.value());
        }
        // Rows are appended first, then filled by index, then the keys are recorded, the same
        // order as the links below.
        if (!ctx.sameRows(STATS, keys)) {
            ui.clear(STATS);
            for (int i = 0; i < stats.size(); i++) {
                ui.append(STATS, STAT_UI);
            }
            for (int i = 0; i < stats.size(); i++) {
                String s = STATS + "[" + i + "]";
                ui.set(s + " #SsLabel.Text", BookModel.truncate(label(stats.get(i)), 28));
                ui.set(s + " #SsValue.Text", Spans.plain(stats.get(i).value()));
                ui.set(s + " #SsSub.Text", sub(stats.get(i)));
            }
            ctx.rows(STATS, keys);
        }

        ui.set("#SvLinksBox.Visible", !links.isEmpty());
        ui.set("#SvLinksHead.Text", BookText.t("server.links"));
        // A fresh list is needed because the stat keys were just handed to ctx.rows.
        keys = new ArrayList<>();
        for (LinkView l : links) {
            keys.add(l.id() + "|" + l.label() + "|" + l.url());
        }
        if (!ctx.sameRows(LINKS, keys)) {
            ui.clear(LINKS);
            for (int i = 0; i < links.size(); i++) {
                ui.append(LINKS, LINK_UI);
            }
            for (int i = 0; i < links.size(); i++) {
                String s = LINKS + "[" + i + "]";
                LinkView l = links.get(i);
                String label = Spans.plain(l.label());
                // A blank label shows the URL instead. The label is cut to 40 characters and the
                // URL line to 60.
                ui.set(s + " #LkLabel.Text", BookModel.truncate(label.isBlank() ? l.url() : label, 40));
                ui.set(s + " #LkUrl.Text", BookModel.truncate(l.url(), 60));
            }
            ctx.rows(LINKS, keys);
        }
        for (int i = 0; i < links.size(); i++) {
            // Bound on every render, even when the rows were reused, so button i always posts link
            // i's id.
            binds.on(LINKS + "[" + i + "] #LkBtn", "link:" + links.get(i).id());
        }

        // The empty notice shows only when there are neither stats nor links.
        ui.set("#SvEmpty.Visible", stats.isEmpty() && links.isEmpty());
        if (stats.isEmpty() && links.isEmpty()) {
            ui.set("#SvEmpty.Text", BookText.t("server.empty"));
        }
        ui.set("#SvNote.Text", BookText.t("server.note"));

        ctx.subtitle(BookText.t("sub.server"));
        ctx.crumbs(BookText.t("nav.server"));
    }
}
