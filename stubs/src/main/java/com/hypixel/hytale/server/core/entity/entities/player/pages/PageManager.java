// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The player's open custom page. Opening one runs its build with fresh builders and sends it. */
public class PageManager {

    private final PlayerRef playerRef;
    private volatile CustomUIPage customPage;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public CustomUIPage getCustomPage() {
        return customPage;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        customPage = page;
        page.build(ref, ui, events, store);
        if (customPage == page) {
            playerRef.getPacketHandler().getClient().page(page, ui, events, true);
        }
    }

    void closed(CustomUIPage page) {
        customPage = null;
        playerRef.getPacketHandler().getClient().pageClosed(page);
    }

    /** The player dismisses the open page (Escape or the close button of the client). */
    public void dismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        CustomUIPage page = customPage;
        if (page == null) return;
        customPage = null;
        playerRef.getPacketHandler().getClient().pageClosed(page);
        page.onDismiss(ref, store);
    }
}
