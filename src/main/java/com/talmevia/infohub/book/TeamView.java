/*
 * Holds team groups with online and total counts; TeamViews sets online to -1 when status is
 * hidden.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record TeamView(List<TeamGroupView> groups, int online, int total) {}
