/*
 * Holds a server's name, description, address, stat entries and links.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record ServerView(String name, String description, String address,
                         List<StatView> stats, List<LinkView> links) {}
