/*
 * Gives view renderers one object that holds the fixed player, plugin, book service and book
 * state, plus per-frame values: the nav view, a subtitle and breadcrumb parts. The rows and
 * sameRows pair store the painted row keys in the shared BookState, so a later frame can tell
 * whether a list's keys have changed.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.book.BookService;
import com.talmevia.infohub.book.NavView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What a view renderer sees: the player, the book service and the live book state.
 */
public final class BookContext {

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final BookService service;
    private final BookState state;

    // Per-frame values.
    private NavView nav;
    private String subtitle = "";
    private final List<String> crumbs = new ArrayList<>();

    public BookContext(InfoHubPlugin plugin, Player player, PlayerRef playerRef,
            BookService service, BookState state) {
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.service = service;
        this.state = state;
    }

    public InfoHubPlugin plugin() { return plugin; }

    public Player player() { return player; }

    public PlayerRef playerRef() { return playerRef; }

    public BookService service() { return service; }

    public BookState state() { return state; }

    public UUID uuid() { return playerRef.getUuid(); }

    public String playerName() { return playerRef.getUsername(); }

    public NavView nav() { return nav; }

    /**
     * Package-private, so only code in this package sets the nav view for a frame.
     */
    void nav(NavView nav) { this.nav = nav; }

    public String subtitle() { return subtitle; }

    /**
     * Null becomes the empty string, so subtitle() never returns null.
     */
    public void subtitle(String text) { this.subtitle = text == null ? "" : text; }

    public List<String> crumbs() { return crumbs; }

    /**
     * Replaces the previous crumbs and drops null or blank parts: crumbs("Book", " ", null,
     * "Rules") leaves [Book, Rules].
     */
    public void crumbs(String... parts) {
        crumbs.clear();
        for (String p : parts) {
            if (p != null && !p.isBlank()) {
                crumbs.add(p);
            }
        }
    }

    /** True when {@link #rows} last recorded exactly these keys, in this order, for the list. */
    public boolean sameRows(String list, List<String> keys) {
        List<String> previous = state.lists.get(list);
        // Uses list equality, so the same keys in another order, or no earlier record, both count
        // as different.
        return previous != null && previous.equals(keys);
    }

    /** Records which keys the list painted, for {@link #sameRows} next time. */
    public void rows(String list, List<String> keys) {
        // List.copyOf stores an unmodifiable snapshot, so later edits to keys leave the record
        // unchanged. A null key throws here.
        state.lists.put(list, List.copyOf(keys));
    }
}
