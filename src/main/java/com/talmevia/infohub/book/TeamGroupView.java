/*
 * Holds one named team group and its member views, ordered with online members first.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record TeamGroupView(String name, List<MemberView> members) {}
