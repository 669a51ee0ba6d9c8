/*
 * Lists the admin sidebar. Each item ties a tab id to its UI selector and label key, each group
 * header pairs a selector with a label key, and byId finds an item by its id.
 */
package com.talmevia.infohub.ui.ihadmin;

import java.util.List;

/** The admin hub's sidebar entries, in order. */
public final class AdminNav {

    /** One sidebar destination. */
    public record Item(String id, String selector, String labelKey) {}

    /**
     * The ids match the AdminTabs constants except check, which has no sidebar item.
     */
    public static final List<Item> ITEMS = List.of(
            new Item("news", "#IhNavNews", "ihadmin.nav.news"),
            new Item("rules", "#IhNavRules", "ihadmin.nav.rules"),
            new Item("faq", "#IhNavFaq", "ihadmin.nav.faq"),
            new Item("pages", "#IhNavPages", "ihadmin.nav.pages"),
            new Item("tiles", "#IhNavTiles", "ihadmin.nav.tiles"),
            new Item("team", "#IhNavTeam", "ihadmin.nav.team"),
            new Item("server", "#IhNavServer", "ihadmin.nav.server"),
            new Item("commands", "#IhNavCommands", "ihadmin.nav.commands"),
            new Item("book", "#IhNavBook", "ihadmin.nav.book"),
            new Item("join", "#IhNavJoin", "ihadmin.nav.join"),
            new Item("general", "#IhNavGeneral", "ihadmin.nav.general"));

    /** Sidebar group headers: selector and label key. */
    public static final List<String[]> GROUPS = List.of(
            new String[] { "#IhNavGrpContent", "ihadmin.nav.group.content" },
            new String[] { "#IhNavGrpCommands", "ihadmin.nav.group.commands" },
            new String[] { "#IhNavGrpSettings", "ihadmin.nav.group.settings" });

    private AdminNav() {}

    /**
     * Scans the eleven items in order and returns null for an unknown or null id, since equals on
     * a real id never matches null.
     */
    public static Item byId(String id) {
        for (Item i : ITEMS) {
            if (i.id().equals(id)) {
                return i;
            }
        }
        return null;
    }
}
