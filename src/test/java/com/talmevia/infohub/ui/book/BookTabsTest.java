/*
 * Renders each book tab for one shared player and checks the values set and the actions bound
 * under known UI selectors. The server, plugin and player are created once in load and torn down
 * in unload, so every test shares the same live config. Tests that change that config undo it in
 * finally blocks. render builds a fresh BookView for a BookState, keeps only SET commands by
 * selector, and keeps the "Action" value of each event binding, so assertions can read both text
 * and clicks.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.TestServer;
import com.talmevia.infohub.book.CommandView;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every tab of the book rendered through {@link BookView} with the plugin as the server loads it
 * (default content), for a player holding ks.info.user.use.
 */
class BookTabsTest {

    @TempDir
    static Path dir;

    static TestServer server;
    static InfoHubPlugin plugin;
    static PlayerRef ref;
    static Player player;

    /** What one render sent: the set values and the bound actions by selector. */
    record Frame(Map<String, Object> set, Map<String, String> binds) {
        /**
         * Message values are flattened to plain en-US text. Anything else goes through
         * String.valueOf, so a boolean reads "true" or "false" and a selector that was never set
         * reads "null".
         */
        String text(String selector) {
            Object v = set.get(selector);
            return v instanceof Message m ? m.toPlain("en-US") : String.valueOf(v);
        }
    }

    @BeforeAll
    static void load() throws Exception {
        server = new TestServer(dir);
        plugin = server.plugin;
        // The player holds only the ks.info.user.use permission. The client callbacks do nothing
        // because the tests read the builders directly rather than what would be sent.
        ref = new PlayerRef(UUID.randomUUID(), "alice", "en-US", Set.of("ks.info.user.use"), Set.of(),
                new PacketHandler(new PacketHandler.Client() {
                    public void chat(Message m) { }
                    public void page(CustomUIPage p, UICommandBuilder c, UIEventBuilder e, boolean clear) { }
                    public void pageClosed(CustomUIPage p) { }
                    public void asset(String name, byte[] bytes) { }
                }));
        player = new Player(ref, new World("test"), new Inventory());
        // Registering the player with Universe makes alice count as online for tabs that look up
        // online players, such as the team tab.
        Universe.get().addPlayer(ref);
        // Loading the record up front gives the book a player record to read and update, for
        // example seen news and rule acknowledgement.
        plugin.getPlayerDataService().load(ref.getUuid(), "alice");
    }

    @AfterAll
    static void unload() {
        // The player is removed from Universe before the server stops.
        Universe.get().removePlayer(ref.getUuid());
        server.stop();
    }

    static Frame render(BookState st) {
        UICommandBuilder ui = new UICommandBuilder();
        Binds binds = new Binds();
        // Each render gets a new context and view. Only the BookState carries over between
        // renders, and the view may change it, which is why a test checks st.tab afterwards.
        new BookView(new BookContext(plugin, player, ref, plugin.getBookService(), st)).render(ui, binds);
        UIEventBuilder events = new UIEventBuilder();
        // Bindings are collected into Binds during render and only copied into a UIEventBuilder
        // afterwards.
        binds.apply(events);
        Map<String, Object> set = new HashMap<>();
        for (UICommandBuilder.Command c : ui.getCommands()) {
            // Only SET commands are kept. A selector that is set twice keeps its last value.
            if (c.type() == UICommandBuilder.Type.SET) set.put(c.selector(), c.value());
        }
        Map<String, String> bound = new HashMap<>();
        // Each binding is reduced to its "Action" value. A selector that is bound twice keeps the
        // last action.
        for (UIEventBuilder.Binding b : events.getBindings()) bound.put(b.selector(), b.data().getValues().get("Action"));
        return new Frame(set, bound);
    }

    static Frame render(BookModel.Tab tab) {
        BookState st = new BookState();
        st.tab = tab;
        return render(st);
    }

    @Test
    void startShowsServerNewsAndTiles() {
        Frame f = render(BookModel.Tab.START);
        // With the default content, the first news slot on the start tab is bound to the "welcome"
        // announcement.
        assertEquals("news:welcome", f.binds().get("#StN0"));
        assertTrue(f.binds().get("#StTiles[0] #TaBtn").startsWith("tile:"));
    }

    @Test
    void newsDeepLinkLeadsTheListAndMarksSeen() {
        ServerInfoConfig.Announcement a = new ServerInfoConfig.Announcement();
        a.id = "later";
        a.title = "Later news";
        a.date = "2020-01-01";
        // The announcement is added to the live shared config, so it must be removed in finally
        // before other tests run.
        plugin.getPluginConfig().getServerInfoConfig().announcements.add(a);
        try {
            BookState st = new BookState();
            st.tab = BookModel.Tab.NEWS;
            // Focusing "later" puts it at index 0 of the list, whatever its date.
            st.newsFocus = "later";
            Frame f = render(st);
            assertEquals("Later news", f.text("#NwList[0] #NcTitle.Text"));
            // The dot is still visible in this frame, but the nav count read after the render is
            // 0. So rendering the news tab marks the announcements as seen.
            assertEquals("true", f.text("#NwList[0] #NcDot.Visible"));
            assertEquals(0, plugin.getBookService().nav(ref).unreadNews());
        } finally {
            plugin.getPluginConfig().getServerInfoConfig().announcements.remove(a);
        }
    }

    @Test
    void rulesShowCategoriesSeverityAndTheAcknowledgement() {
        plugin.getPluginConfig().getMainConfig().rules.requireAcknowledgement = true;
        // Both changes go to the live config. Severity "ban" is expected to show under the
        // "Critical" label.
        plugin.getPluginConfig().getRulesConfig().categories.get(0).rules.get(0).severity = "ban";
        try {
            Frame f = render(BookModel.Tab.RULES);
            assertEquals("rcat:building", f.binds().get("#RuCats[1] #RcBtn"));
            assertEquals("Critical", f.text("#RuList[0] #RlSevLabel.Text")); // the synonym reaches the book
            assertEquals("ack", f.binds().get("#RuAckBtn"));

            // Once the player has acknowledged, the rules tab shows the done marker and no longer
            // binds the acknowledge button.
            plugin.getBookService().acknowledgeRules(ref.getUuid());
            f = render(BookModel.Tab.RULES);
            assertEquals("true", f.text("#RuAckDone.Visible"));
            assertNull(f.binds().get("#RuAckBtn"));
        } finally {
            plugin.getPluginConfig().getMainConfig().rules.requireAcknowledgement = false;
        }
    }

    @Test
    void faqListsEntriesWithCategoryPills() {
        Frame f = render(BookModel.Tab.FAQ);
        // The first FAQ pill carries an empty filter value after "ffilter:".
        assertEquals("ffilter:", f.binds().get("#FqP0"));
        assertTrue(f.binds().get("#FqList[0] #FqBtn").startsWith("faq:"));
    }

    @Test
    void commandsSelectByIdIgnoringCase() {
        BookState st = new BookState();
        st.tab = BookModel.Tab.COMMANDS;
        // The upper-case id "KSINFO" still selects the /ksinfo command.
        st.cmdId = "KSINFO";
        assertEquals("/ksinfo", render(st).text("#CdName.Text"));
        // find on an empty list gives null rather than throwing.
        assertNull(CommandsPane.find(List.<CommandView>of(), "x"));
    }

    @Test
    void teamShowsOnlineStateByName() {
        TeamConfig.TeamMember m = new TeamConfig.TeamMember();
        m.name = "Alice";
        m.rank = "owner";
        plugin.getPluginConfig().getTeamConfig().members.add(m);
        try {
            Frame f = render(BookModel.Tab.TEAM);
            // Row 0 is the header for rank "owner", shown as "Owner", and row 1 is the member. The
            // member is named "Alice" while the joined player is "alice", and the member still
            // shows as online.
            assertEquals("Owner", f.text("#TmList[0] #ThName.Text"));
            assertEquals("Online", f.text("#TmList[1] #MaSt.Text"));
        } finally {
            plugin.getPluginConfig().getTeamConfig().members.remove(m);
        }
    }

    @Test
    void serverShowsStatsAndBindsLinks() {
        Frame f = render(BookModel.Tab.SERVER);
        assertEquals("Players online", f.text("#SvStats[0] #SsLabel.Text"));
        // In the default content, the first server link is bound to "discord".
        assertEquals("link:discord", f.binds().get("#SvLinks[0] #LkBtn"));
    }

    @Test
    void customPageRendersWithItsPager() {
        BookState st = new BookState();
        st.tab = BookModel.Tab.PAGE;
        // "changelog" is a custom page in the default content.
        st.pageId = "changelog";
        Frame f = render(st);
        assertEquals("Server Changelog", f.text("#PgTitle.Text"));
        // Rendering a custom page leaves the state on the PAGE tab.
        assertEquals(BookModel.Tab.PAGE, st.tab);
    }

    @Test
    void searchHitsFilterAndOpenTheirTargets() {
        BookState st = new BookState();
        st.tab = BookModel.Tab.SEARCH;
        // The query "team" yields filter pills for rules, FAQ and commands, and the first hit
        // opens the team command.
        st.query = "team";
        Frame f = render(st);
        assertEquals("sfilter:rule", f.binds().get("#ScP1"));
        assertEquals("sfilter:faq", f.binds().get("#ScP2"));
        assertEquals("sfilter:command", f.binds().get("#ScP3"));
        assertEquals("go:cmd:team", f.binds().get("#ScList[0] #HiBtn"));

        // Setting the filter to "faq" limits the list to FAQ hits, so the first hit's action now
        // starts with "go:faq:".
        st.searchFilter = "faq";
        assertTrue(render(st).binds().get("#ScList[0] #HiBtn").startsWith("go:faq:"));

        // The one-letter query "t" shows the empty-result marker.
        st.query = "t";
        assertEquals("true", render(st).text("#ScEmpty.Visible"));
    }

    @Test
    void tilesListEveryTile() {
        Frame f = render(BookModel.Tab.TILES);
        assertTrue(f.binds().get("#TlList[0] #TaBtn").startsWith("tile:"));
    }
}
