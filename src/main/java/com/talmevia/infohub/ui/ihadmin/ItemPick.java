package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.kyuubisoft.core.ui.itempicker.ItemPicker;

import java.util.logging.Logger;

/**
 * The Core item picker, held behind a seam. The deployed Core may not contain the picker, so it
 * is only touched through {@link Holder} once {@link #shipped()} has confirmed the class and its
 * template are present, and any failure switches the picker off for this window.
 */
final class ItemPick {

    /** What the page does in response to a picker action, independent of the picker's own types. */
    enum Kind {
        /** Not the picker's action; fall through to the page's own routing. */
        NONE,
        /** The picker changed its state. */
        CHANGED,
        /** The picker's search changed. */
        SEARCH,
        /** An item was chosen. {@link Result#itemId()} carries it. */
        PICKED,
        /** The selection was cleared. */
        CLEARED,
        /** The picker closed. */
        CLOSED
    }

    /** @param itemId the chosen item on {@link Kind#PICKED}, otherwise {@code null}. */
    record Result(Kind kind, String itemId) {
        /**
         * Shared instance for every "not the picker's action" result.
         */
        static final Result NONE = new Result(Kind.NONE, null);
    }

    private static final Logger LOGGER = Logger.getLogger("InfoHub Admin");

    /**
     * Whether the picker class and its template ship in this Core build. Cached because it can
     * never change at runtime.
     */
    private static volatile Boolean shipped;

    /** Null when the Core has no picker, or once it has thrown. */
    private Object picker;

    /** Creates the picker when the Core ships one. */
    ItemPick() {
        // When the Core lacks the picker, picker stays null and every method below becomes a no-op
        // or returns false/NONE.
        if (!shipped()) {
            return;
        }
        try {
            // Throwable is caught so linkage errors raised while loading the picker also end in
            // disable().
            picker = Holder.create();
        } catch (Throwable t) {
            disable(t);
        }
    }

    /**
     * {@code true} if the deployed Core can host the picker. Resolves the class without
     * initializing it, then checks for the template.
     */
    static boolean shipped() {
        // The volatile field is read once into a local, so the check and the return use the same
        // value.
        Boolean s = shipped;
        if (s == null) {
            try {
                // Passing false loads the class without running its static initializers. A missing
                // class throws and lands in the catch as false. Holder is only touched after this
                // succeeds.
                Class.forName(
                        "com.kyuubisoft.core.ui.itempicker.ItemPicker",
                        false,
                        ItemPick.class.getClassLoader());
                s = Holder.templateShipped();
            } catch (Throwable t) {
                s = false;
            }
            // A false result is cached as well, so a Core without the picker is probed once per
            // JVM.
            shipped = s;
        }
        return s;
    }

    boolean available() {
        return picker != null;
    }

    /** Append the picker's DOM into {@code host}. No-op, not an error, when it is unavailable. */
    void mount(UICommandBuilder ui, String host) {
        if (picker == null) {
            return;
        }
        try {
            // mount() is static on the picker, but it still runs only while this window's picker
            // is live.
            Holder.mount(ui, host);
        } catch (Throwable t) {
            disable(t);
        }
    }

    /** {@code true} if {@code action} is one of the picker's own bindings. */
    boolean owns(String action) {
        if (picker == null || action == null) {
            return false;
        }
        try {
            return Holder.owns(picker, action);
        } catch (Throwable t) {
            disable(t);
            return false;
        }
    }

    boolean isOpen() {
        if (picker == null) {
            return false;
        }
        try {
            return Holder.isOpen(picker);
        } catch (Throwable t) {
            disable(t);
            return false;
        }
    }

    /**
     * Open the picker for a single item. {@code clearLabel} adds a clear action when an item is
     * already set; pass {@code null} to omit it. Returns {@code false} when the picker could not
     * open.
     */
    boolean open(String title, String subtitle, String current, String clearLabel) {
        if (picker == null) {
            return false;
        }
        try {
            Holder.open(picker, title, subtitle, current, clearLabel);
            return true;
        } catch (Throwable t) {
            disable(t);
            return false;
        }
    }

    void close() {
        if (picker == null) {
            return;
        }
        try {
            Holder.close(picker);
        } catch (Throwable t) {
            disable(t);
        }
    }

    /** Write the picker's visible state onto the render batch. */
    void render(UICommandBuilder ui, UIEventBuilder ev, PlayerRef viewer) {
        if (picker == null) {
            return;
        }
        try {
            Holder.render(picker, ui, ev, viewer);
        } catch (Throwable t) {
            disable(t);
        }
    }

    /** Route a binding to the picker. */
    Result handle(String action, String query, PlayerRef viewer) {
        if (picker == null) {
            return Result.NONE;
        }
        try {
            return Holder.handle(picker, action, query, viewer);
        } catch (Throwable t) {
            disable(t);
            // A failure is reported as CLOSED rather than NONE. The page then treats the picker as
            // gone instead of routing the action itself.
            return new Result(Kind.CLOSED, null);
        }
    }

    /** Log the failure and switch the picker off for the rest of the window's life. */
    private void disable(Throwable t) {
        LOGGER.warning("Info Hub admin: Core item picker switched off for this window: " + t);
        // Once nulled, the picker is never re-created for this instance. All later calls
        // short-circuit.
        picker = null;
    }

    /**
     * The one place the picker's type is named, so it is only linked once code calls in here.
     */
    private static final class Holder {

        static boolean templateShipped() {
            // An absolute classpath lookup. A null result means the template is absent even though
            // the class loaded.
            return ItemPicker.class.getResource("/Common/UI/Custom/Pages/Common/ItemPicker.ui") != null;
        }

        static Object create() {
            return new ItemPicker("Action", "@IpQuery");
        }

        static void mount(UICommandBuilder ui, String host) {
            ItemPicker.mount(ui, host);
        }

        static boolean owns(Object p, String action) {
            return ((ItemPicker) p).owns(action);
        }

        static boolean isOpen(Object p) {
            return ((ItemPicker) p).isOpen();
        }

        static void open(Object p, String title, String subtitle, String current, String clearLabel) {
            ItemPicker.Request req = ItemPicker.Request.single(title, subtitle, current);
            // The clear action is offered only when a non-blank item is already set and a label
            // was given.
            if (current != null && !current.isBlank() && clearLabel != null) {
                req = req.withClear(clearLabel);
            }
            ((ItemPicker) p).open(req);
        }

        static void close(Object p) {
            ((ItemPicker) p).close();
        }

        static void render(Object p, UICommandBuilder ui, UIEventBuilder ev, PlayerRef viewer) {
            ((ItemPicker) p).render(ui, ev, viewer);
        }

        static Result handle(Object p, String action, String query, PlayerRef viewer) {
            ItemPicker.Result r = ((ItemPicker) p).handle(action, query, viewer);
            // CONFIRMED folds into PICKED, and EXTRA folds into CLOSED. If the picker's enum has a
            // constant this switch does not list, the switch throws at runtime, and handle() turns
            // that into disable().
            return switch (r.kind()) {
                case NONE -> Result.NONE;
                case CHANGED -> new Result(
                        ItemPicker.isSearch(action) ? Kind.SEARCH : Kind.CHANGED, null);
                case PICKED, CONFIRMED -> new Result(Kind.PICKED, r.id());
                case CLEARED -> new Result(Kind.CLEARED, null);
                case EXTRA, CLOSED -> new Result(Kind.CLOSED, null);
            };
        }
    }
}
