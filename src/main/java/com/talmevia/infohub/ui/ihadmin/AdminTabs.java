package com.talmevia.infohub.ui.ihadmin;

import com.talmevia.infohub.ui.ihadmin.settings.BookTab;
import com.talmevia.infohub.ui.ihadmin.settings.CommandsTab;
import com.talmevia.infohub.ui.ihadmin.settings.GeneralTab;
import com.talmevia.infohub.ui.ihadmin.settings.JoinTab;

import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

/** The directory from tab id to tab, plus the fixed tab names the shell branches on. */
public final class AdminTabs {

    public static final String NEWS = "news";
    public static final String RULES = "rules";
    public static final String FAQ = "faq";
    public static final String PAGES = "pages";
    public static final String TILES = "tiles";
    public static final String TEAM = "team";
    public static final String SERVER = "server";
    public static final String COMMANDS = "commands";
    public static final String BOOK = "book";
    public static final String JOIN = "join";
    public static final String GENERAL = "general";
    /**
     * Check has no sidebar entry in AdminNav.ITEMS and is reached only through openTab or a jump.
     */
    public static final String CHECK = "check";

    /** Every tab id the shell can open. */
    public static final List<String> ALL = List.of(NEWS, RULES, FAQ, PAGES, TILES, TEAM, SERVER,
            COMMANDS, BOOK, JOIN, GENERAL, CHECK);

    /**
     * Ends with a dot so a simple class name can be appended directly. Content tabs are loaded by
     * name, so this class compiles without them.
     */
    private static final String CONTENT_PACKAGE = "com.talmevia.infohub.ui.ihadmin.content.";
    private static final Logger LOGGER = Logger.getLogger("InfoHub Admin");

    private AdminTabs() {}

    public static boolean isTab(String tabId) {
        return tabId != null && ALL.contains(tabId);
    }

    /**
     * Creates the tab for {@code tabId}, or {@code null} for an unknown id. Content tabs are loaded by name;
     * a missing class logs quietly, a wrong type or a failing constructor warns, and both fall back to a
     * placeholder tab.
     */
    public static AdminTab create(String tabId) {
        if (tabId == null) {
            return null;
        }
        // Each case yields a supplier, so nothing is loaded or built for an id that matches no
        // case.
        Supplier<AdminTab> tab = switch (tabId) {
            case AdminTabs.NEWS -> () -> content(tabId, "NewsTab");
            case AdminTabs.RULES -> () -> content(tabId, "RulesTab");
            case AdminTabs.FAQ -> () -> content(tabId, "FaqTab");
            case AdminTabs.PAGES -> () -> content(tabId, "PagesTab");
            case AdminTabs.TILES -> () -> content(tabId, "TilesTab");
            case AdminTabs.TEAM -> () -> content(tabId, "TeamTab");
            case AdminTabs.SERVER -> () -> content(tabId, "ServerTab");
            case AdminTabs.COMMANDS -> CommandsTab::new;
            case AdminTabs.BOOK -> BookTab::new;
            case AdminTabs.JOIN -> JoinTab::new;
            case AdminTabs.GENERAL -> GeneralTab::new;
            case AdminTabs.CHECK -> CheckTab::new;
            default -> null;
        };
        // Null only for unknown ids; a known content tab whose class fails still gets a
        // placeholder.
        return tab == null ? null : tab.get();
    }

    private static AdminTab content(String tabId, String simpleName) {
        try {
            // Passing true runs static initializers here, so an initializer failure surfaces as a
            // LinkageError and is caught below.
            Class<?> type = Class.forName(CONTENT_PACKAGE + simpleName, true,
                    AdminTabs.class.getClassLoader());
            // Needs an accessible no-argument constructor; any other shape throws a
            // ReflectiveOperationException, which is caught.
            Object made = type.getDeclaredConstructor().newInstance();
            // The id check rejects a class that loads under this name but reports a different tab
            // id.
            if (made instanceof AdminTab tab && tabId.equals(tab.id())) {
                return tab;
            }
            LOGGER.warning("Info Hub admin: " + simpleName + " is no AdminTab with id " + tabId);
        } catch (ClassNotFoundException stillMissing) {
            // expected while the content tab is not built; logged at fine only
            LOGGER.fine("Info Hub admin: tab " + tabId + " not built yet");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
            LOGGER.warning("Info Hub admin: tab " + tabId + " could not be created: " + broken);
        }
        // Every failure path ends here, so the shell always gets a usable tab for a known id.
        return new PlaceholderTab(tabId);
    }
}
