/*
 * Confirmation dialog shown before an external link. build fills the translated texts and the
 * link's name and URL, then binds Cancel and Open to send Action "cancel" or "open".
 * handleDataEvent closes the dialog on cancel. On open, it sends the player a chat message whose
 * URL part is clickable and then closes, so the link opens only when the player clicks it in chat.
 */
package com.talmevia.infohub.ui.serverinfo;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.kslang.KsLang;

import javax.annotation.Nonnull;

/**
 * Link Confirmation Popup
 * Shows a warning before opening an external link
 */
public class LinkConfirmPopup extends InteractiveCustomUIPage<LinkConfirmPopup.PageEventData> {

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final String linkName;
    /**
     * The URL is used twice: as the text shown in the dialog and as the target of the chat link.
     */
    private final String linkUrl;

    public LinkConfirmPopup(InfoHubPlugin plugin, Player player, PlayerRef playerRef,
                            String linkName, String linkUrl) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.linkName = linkName;
        this.linkUrl = linkUrl;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
        ui.append("Pages/InfoHub/ServerInfo/LinkConfirmPopup.ui");

        ui.set("#Title #TitleLabel.Text", plugin.translate("serverinfo.external_link").toUpperCase());
        ui.set("#WarningSection #WarningText.Text", plugin.translate("serverinfo.external_warning"));
        ui.set("#LinkSection #LinkName.Text", linkName);
        ui.set("#LinkSection #LinkUrl.Text", linkUrl);

        ui.set("#Buttons #CancelButton.Text", plugin.translate("common.cancel"));
        ui.set("#Buttons #OpenButton.Text", plugin.translate("serverinfo.open_link"));

        // Both buttons send only the Action key, which is the single field PageEventData decodes.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Buttons #CancelButton",
            EventData.of("Action", "cancel"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Buttons #OpenButton",
            EventData.of("Action", "open"), false);
        });
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                 @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
        if ("cancel".equals(data.action)) {
            close();
            return;
        }

        if ("open".equals(data.action)) {
            // Show the link in chat as clickable message
            Message linkMessage = Message.raw(plugin.translate("serverinfo.click_to_open") + ": ")
                .insert(Message.raw(linkUrl).link(linkUrl).color("#7a9cc6"));

            // The message is sent through the Player's own PlayerRef rather than the stored
            // playerRef field.
            player.getPlayerRef().sendMessage(linkMessage);
            // Any Action other than "cancel" or "open" matches neither branch, so the popup stays
            // open.
            close();
        }
        });
    }

    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .build();

        private String action;
    }
}
