/*
 * Holds one team member's display data, which TeamViews fills with localized rank, colour, role,
 * contact, online flag and avatar path.
 */
package com.talmevia.infohub.book;

public record MemberView(String name, String rank, String rankColor, String role, String contact,
                         boolean online, String avatarAssetPath) {}
