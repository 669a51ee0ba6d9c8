/*
 * Lists every quick tile for the player under #TlList with a count header, and holds the rows
 * helper that the start page also uses for its preview. rows pairs tiles two per row element,
 * rebuilds and refills the rows only when a key built from each tile's ref, label, sub, icon and
 * kind changes, and binds the buttons on every call. tile fills one cell and shows a link mark in
 * place of the item icon for "url" tiles.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.TileView;

import java.util.ArrayList;
import java.util.List;

/**
 * One tile row element fed by a TileView, used on both the All tiles pane and the start preview.
 * URL tiles show a link mark instead of an item icon.
 */
public final class TilesPane {
    public static final String ROW_UI = "Pages/InfoHub/InfoBookTileRow.ui";

    private final BookContext ctx;

    public TilesPane(BookContext ctx) {
        this.ctx = ctx;
    }

    public void render(UICommandBuilder ui, Binds binds) {
        List<TileView> tiles = ctx.service().tiles(ctx.playerRef());

        ui.set("#TlHead.Text", BookText.t("tiles.head"));
        // The singular text is used only for exactly one tile; zero and more use the plural.
        ui.set("#TlCount.Text", BookText.t(
                tiles.size() == 1 ? "tiles.count_one" : "tiles.count", Integer.valueOf(tiles.size())));
        // Reuses the start page's quick note text.
        ui.set("#TlNote.Text", BookText.t("start.quick_note"));
        ui.set("#TlEmpty.Visible", tiles.isEmpty());
        if (tiles.isEmpty()) {
            ui.set("#TlEmpty.Text", BookText.t("start.quick_empty"));
        }

        rows(ctx, ui, binds, "#TlList", tiles);
        ctx.subtitle(BookText.t("sub.tiles"));
        ctx.crumbs(BookText.t("tiles.head"));
    }

    /** Two cells per row element, reused by the start preview; buttons are wired on every render. */
    static void rows(BookContext ctx, UICommandBuilder ui, Binds binds, String list, List<TileView> tiles) {
        // E.g. 5 tiles give rows of 2, 2 and 1.
        List<List<TileView>> rows = BookModel.rows(tiles, 2);
        List<String> keys = new ArrayList<>();
        for (TileView t : tiles) {
            // The key covers every field tile writes, so any visible change forces a rebuild.
            keys.add(t.ref() + "|" + t.label() + "|" + t.sub() + "|" + t.iconItem() + "|" + t.kind());
        }
        // Cell content is written only inside this branch; when the keys match, the elements keep
        // what was written before.
        if (!ctx.sameRows(list, keys)) {
            ui.clear(list);
            for (int i = 0; i < rows.size(); i++) ui.append(list, ROW_UI);
            for (int r = 0; r < rows.size(); r++) {
                List<TileView> row = rows.get(r);
                String s = list + "[" + r + "]";
                tile(ui, s + " #Ta", row.get(0));
                boolean second = row.size() > 1;
                // The second button is hidden for the odd last row.
                ui.set(s + " #TbBtn.Visible", second);
                if (second) {
                    tile(ui, s + " #Tb", row.get(1));
                }
            }
            ctx.rows(list, keys);
        }
        for (int r = 0; r < rows.size(); r++) {
            List<TileView> row = rows.get(r);
            String s = list + "[" + r + "]";
            // The action string carries the tile's ref, e.g. "tile:" plus ref.
            binds.on(s + " #TaBtn", "tile:" + row.get(0).ref());
            if (row.size() > 1) {
                binds.on(s + " #TbBtn", "tile:" + row.get(1).ref());
            }
        }
    }

    private static void tile(UICommandBuilder ui, String prefix, TileView t) {
        ui.set(prefix + "Label.Text", t.label() == null ? "" : Spans.plain(t.label()));
        ui.set(prefix + "Sub.Text", t.sub() == null ? "" : t.sub());
        // Compared with equals, so a null kind counts as an item tile.
        boolean url = "url".equals(t.kind());
        if (url) {
            ui.set(prefix + "Icon.Visible", false);
        } else {
            Ui.icon(ui, prefix + "Icon", t.iconItem());
        }
        ui.set(prefix + "Link.Visible", url);
    }

}
