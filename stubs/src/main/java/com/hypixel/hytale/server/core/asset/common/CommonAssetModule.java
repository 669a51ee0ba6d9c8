// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.List;

/** Takes the common assets registered by packs and sends assets to clients. */
public class CommonAssetModule {

    private static final CommonAssetModule INSTANCE = new CommonAssetModule();

    public static CommonAssetModule get() {
        return INSTANCE;
    }

    public void addCommonAsset(String pack, CommonAsset asset, boolean sendToPlayers) {
        System.out.println("[asset] registered " + asset.getName() + " (pack " + pack + ")");
    }

    public void sendAssetsToPlayer(PacketHandler handler, List<CommonAsset> list, boolean forceRebuild) {
        for (CommonAsset a : list) {
            handler.receiveAsset(a.getName(), a.getBlob().join());
        }
    }
}
