// Stand-in of KyuubiSoft Core for the console: written from InfoHub's calls only, not the real Core.
package com.kyuubisoft.core.ui.itempicker;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Core's item picker: a search over the server's item assets, shown a page of rows at a time
 * inside a host element of the page that mounts it ({@code Pages/Common/ItemPicker.ui}).
 * Its bindings carry {@code ip:*} actions under the page's action key.
 */
public final class ItemPicker {

    static final String DOC = "Pages/Common/ItemPicker.ui";
    static final String PREFIX = "ip:";
    static final String SEARCH = PREFIX + "search";
    static final int ROWS = 8;

    /** What the picker is asked for. */
    public static final class Request {
        final String title;
        final String subtitle;
        final String current;
        final String clearLabel;

        private Request(String title, String subtitle, String current, String clearLabel) {
            this.title = title;
            this.subtitle = subtitle;
            this.current = current;
            this.clearLabel = clearLabel;
        }

        /** Pick one item; {@code current} is the item set now (may be null). */
        public static Request single(String title, String subtitle, String current) {
            return new Request(title, subtitle, current, null);
        }

        /** Adds a button that clears the current item. */
        public Request withClear(String clearLabel) {
            return new Request(title, subtitle, current, clearLabel);
        }
    }

    public enum ResultKind { NONE, CHANGED, PICKED, CONFIRMED, CLEARED, EXTRA, CLOSED }

    /** @param id the chosen item on PICKED / CONFIRMED, otherwise null */
    public record Result(ResultKind kind, String id) {
        static final Result NONE = new Result(ResultKind.NONE, null);
        static final Result CHANGED = new Result(ResultKind.CHANGED, null);
    }

    private final String actionKey;
    private final String queryKey;
    private Request request;
    private String query = "";
    private int page;

    public ItemPicker(String actionKey, String queryKey) {
        this.actionKey = actionKey;
        this.queryKey = queryKey;
    }

    /** Appends the picker's document into the host element. */
    public static void mount(UICommandBuilder ui, String hostSelector) {
        ui.append(hostSelector, DOC);
    }

    public static boolean isSearch(String action) {
        return SEARCH.equals(action);
    }

    public boolean owns(String action) {
        return action != null && action.startsWith(PREFIX);
    }

    public boolean isOpen() {
        return request != null;
    }

    public void open(Request request) {
        this.request = request;
        this.query = "";
        this.page = 0;
    }

    public void close() {
        request = null;
    }

    public void render(UICommandBuilder ui, UIEventBuilder events, PlayerRef viewer) {
        ui.set("#IpRoot.Visible", isOpen());
        if (!isOpen()) {
            return;
        }
        List<String> hits = hits();
        int pages = Math.max(1, (hits.size() + ROWS - 1) / ROWS);
        page = Math.min(page, pages - 1);
        ui.set("#IpTitle.Text", text(request.title));
        ui.set("#IpSub.Text", text(request.subtitle));
        ui.set("#IpCurrent.Text", text(request.current));
        ui.set("#IpSearch.Value", query);
        for (int i = 0; i < ROWS; i++) {
            int at = page * ROWS + i;
            boolean shown = at < hits.size();
            ui.set("#IpRow" + i + ".Visible", shown);
            if (shown) {
                ui.set("#IpRow" + i + ".Text", hits.get(at));
                bind(events, CustomUIEventBindingType.Activating, "#IpRow" + i, "pick:" + i);
            }
        }
        ui.set("#IpNone.Visible", hits.isEmpty());
        ui.set("#IpPage.Text", (page + 1) + " / " + pages);
        ui.set("#IpClear.Visible", request.clearLabel != null);
        ui.set("#IpClear.Text", text(request.clearLabel));
        bind(events, CustomUIEventBindingType.Activating, "#IpPrev", "prev");
        bind(events, CustomUIEventBindingType.Activating, "#IpNext", "next");
        bind(events, CustomUIEventBindingType.Activating, "#IpClose", "close");
        if (request.clearLabel != null) {
            bind(events, CustomUIEventBindingType.Activating, "#IpClear", "clear");
        }
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#IpSearch",
                EventData.of(actionKey, SEARCH).append(queryKey, "#IpSearch.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.Validating, "#IpSearch",
                EventData.of(actionKey, PREFIX + "confirm").append(queryKey, "#IpSearch.Value"), false);
    }

    public Result handle(String action, String query, PlayerRef viewer) {
        if (!owns(action) || !isOpen()) {
            return Result.NONE;
        }
        String verb = action.substring(PREFIX.length());
        if (query != null) {
            if (!query.equals(this.query)) {
                page = 0;
            }
            this.query = query;
        }
        switch (verb) {
            case "search":
                return Result.CHANGED;
            case "prev":
                page = Math.max(0, page - 1);
                return Result.CHANGED;
            case "next":
                page++;
                return Result.CHANGED;
            case "clear":
                close();
                return new Result(ResultKind.CLEARED, null);
            case "close":
                close();
                return new Result(ResultKind.CLOSED, null);
            case "confirm": {
                List<String> hits = hits();
                if (hits.isEmpty()) {
                    return Result.NONE;
                }
                close();
                return new Result(ResultKind.CONFIRMED, hits.get(0));
            }
            default:
                if (verb.startsWith("pick:")) {
                    List<String> hits = hits();
                    int at = page * ROWS + Integer.parseInt(verb.substring(5));
                    if (at < hits.size()) {
                        close();
                        return new Result(ResultKind.PICKED, hits.get(at));
                    }
                }
                return Result.NONE;
        }
    }

    /** Item ids matching the query, sorted. */
    private List<String> hits() {
        String q = query.toLowerCase(Locale.ROOT).strip();
        List<String> out = new ArrayList<>();
        for (String id : Item.getAssetMap().getAssetMap().keySet()) {
            if (q.isEmpty() || id.toLowerCase(Locale.ROOT).contains(q)) {
                out.add(id);
            }
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private void bind(UIEventBuilder events, CustomUIEventBindingType type, String selector, String verb) {
        events.addEventBinding(type, selector, EventData.of(actionKey, PREFIX + verb), false);
    }

    private static String text(String s) {
        return s != null ? s : "";
    }
}
