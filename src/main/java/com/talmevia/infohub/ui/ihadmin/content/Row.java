/*
 * Describes one row of a content list, either a header or an indented item, as an immutable value.
 * head and item create a row with most fields null and search set to "". Each chained builder
 * method returns a copy with one component replaced. is matches the row against a kind and id
 * through its selection.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.Kind;

public record Row(
    boolean head, Sel sel, int depth, String name, String sub,
    String chipA, String chipAColor,
    String chipB, String chipBColor,
    Change.Op state, String swatch, String icon, String number, String count,
    Sel add, String search) {

  /**
   * Header rows sit at depth 0, have an empty sub and carry a count, while item rows leave count
   * null.
   */
  public static Row head(Sel sel, String name, String count) {
    return new Row(true, sel, 0, name, "", null, null, null, null, null, null, null, null, count, null, "");
  }

  public static Row item(Sel sel, int depth, String name, String sub) {
    return new Row(false, sel, depth, name, sub, null, null, null, null, null, null, null, null, null, null, "");
  }

  /**
   * Each of these builder methods passes every component in declaration order, so a new component
   * must be added to each of them.
   */
  public Row chipA(String text, String color) {
    return new Row(head, sel, depth, name, sub, text, color, chipB, chipBColor, state, swatch, icon, number, count, add, search);
  }

  public Row chipB(String text, String color) {
    return new Row(head, sel, depth, name, sub, chipA, chipAColor, text, color, state, swatch, icon, number, count, add, search);
  }

  public Row state(Change.Op op) {
    return new Row(head, sel, depth, name, sub, chipA, chipAColor, chipB, chipBColor, op, swatch, icon, number, count, add, search);
  }

  public Row swatch(String hex) {
    return new Row(head, sel, depth, name, sub, chipA, chipAColor, chipB, chipBColor, state, hex, icon, number, count, add, search);
  }

  public Row icon(String itemId) {
    return new Row(head, sel, depth, name, sub, chipA, chipAColor, chipB, chipBColor, state, swatch, itemId, number, count, add, search);
  }

  public Row number(String n) {
    return new Row(head, sel, depth, name, sub, chipA, chipAColor, chipB, chipBColor, state, swatch, icon, n, count, add, search);
  }

  public Row add(Sel add) {
    return new Row(head, sel, depth, name, sub, chipA, chipAColor, chipB, chipBColor, state, swatch, icon, number, count, add, search);
  }

  public Row search(String text) {
    // Null is stored as "", so search is never null on rows made by these methods.
    return new Row(head, sel, depth, name, sub, chipA, chipAColor, chipB, chipBColor, state, swatch, icon, number, count, add, text == null ? "" : text);
  }

  public boolean is(Kind kind, String id) {
    // A row without a selection matches no kind and id.
    return sel != null && sel.is(kind, id);
  }
}
