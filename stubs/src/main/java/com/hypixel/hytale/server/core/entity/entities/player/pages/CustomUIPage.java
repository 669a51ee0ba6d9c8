// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A custom UI page shown to one player: built once, then updated; closed by the server or dismissed. */
public abstract class CustomUIPage {

    private final PlayerRef pagePlayer;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.pagePlayer = playerRef;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store);

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    protected void sendUpdate(UICommandBuilder ui, boolean clear) {
        sendUpdate(ui, new UIEventBuilder(), clear);
    }

    protected void sendUpdate(UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        PageManager pm = pageManager();
        if (pm != null && pm.getCustomPage() == this) {
            pagePlayer.getPacketHandler().getClient().page(this, ui, events, clear);
        }
    }

    protected void close() {
        PageManager pm = pageManager();
        if (pm != null && pm.getCustomPage() == this) {
            pm.closed(this);
        }
    }

    private PageManager pageManager() {
        if (pagePlayer.getReference() == null) return null;
        Player p = pagePlayer.getReference().getStore().getComponent(pagePlayer.getReference(), Player.getComponentType());
        return p == null ? null : p.getPageManager();
    }
}
