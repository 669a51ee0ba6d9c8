/*
 * Bundles start-page data: server identity, player counts, news, tiles with a count of further
 * tiles, and book links.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record StartView(String serverName, String tagline, String version, String bannerAssetPath,
                        int online, int max, List<NewsView> news, List<TileView> tiles,
                        int moreTiles, List<BookLinkView> books) {}
