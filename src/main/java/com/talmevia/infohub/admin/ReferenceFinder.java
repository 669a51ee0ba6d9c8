/*
 * Finds, rewrites or removes every reference in a ContentSet that points at one item, named by
 * kind and id. One scan, hits, walks the content and pairs each match's Reference with two
 * closures that edit the live config objects in place. find keeps only the references, while
 * rewrite and remove run the closures. Navigation kinds are matched by parsing target strings in
 * news links, quick-access jump tiles, FAQ related links and page grid items; ranks and command
 * categories are matched on plain fields.
 */
package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;
import com.talmevia.infohub.service.BookTargets;
import com.talmevia.infohub.service.NewsLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class ReferenceFinder {
  /**
   * One match: the reference reported to the caller, a closure that writes a new id into the
   * referring field, and one that drops or clears the reference.
   */
  private record Hit(Reference ref, Consumer<String> rewrite, Runnable remove) {}

  private ReferenceFinder() {}

  static List<Reference> find(ContentSet s, Kind kind, String id) {
    List<Reference> out = new ArrayList<>();
    for (Hit h : hits(s, kind, id)) out.add(h.ref());
    return out;
  }

  /**
   * All hits are collected before any closure runs, so rewriting one field cannot change which
   * fields match; the result is the number of places rewritten.
   */
  static int rewrite(ContentSet s, Kind kind, String oldId, String newId) {
    List<Hit> hits = hits(s, kind, oldId);
    for (Hit h : hits) h.rewrite().accept(newId);
    return hits.size();
  }

  /**
   * Remove actions delete list elements by object rather than by index, so several removals in one
   * list, such as two related links of the same FAQ entry, each drop the right element.
   */
  static int remove(ContentSet s, Kind kind, String id) {
    List<Hit> hits = hits(s, kind, id);
    for (Hit h : hits) h.remove().run();
    return hits.size();
  }

  /** Every place in the content that refers to the given kind + id, with a rewrite and a remove action. */
  private static List<Hit> hits(ContentSet s, Kind kind, String id) {
    List<Hit> out = new ArrayList<>();
    // A null id matches nothing, so find returns an empty list and rewrite and remove return 0.
    if (id == null) return out;
    switch (kind) {
      case PAGE, RULE_CAT, RULE, FAQ, NEWS, SECTION -> targets(s, kind, id, out);
      case RANK -> {
        // Rank references live only on team members; removing one clears the member's rank to null
        // and keeps the member.
        for (DraftItem m : Lookup.items(s, Kind.MEMBER, null)) {
          TeamConfig.TeamMember t = m.as(TeamConfig.TeamMember.class);
          if (id.equals(t.rank)) {
            out.add(new Hit(new Reference(Kind.MEMBER, m.id(), "rank",
                Lookup.label(Kind.MEMBER, m.id(), t), id), v -> t.rank = v, () -> t.rank = null));
          }
        }
      }
      case CMD_CAT -> {
        for (DraftItem c : Lookup.items(s, Kind.CUSTOM_CMD, null)) {
          CommandsConfig.CustomCommandDefinition t = c.as(CommandsConfig.CustomCommandDefinition.class);
          if (id.equals(t.category)) {
            out.add(new Hit(new Reference(Kind.CUSTOM_CMD, c.id(), "category",
                Lookup.label(Kind.CUSTOM_CMD, c.id(), t), id), v -> t.category = v, () -> t.category = null));
          }
        }
        // Plugin mappings map a plugin name to a command category id; a match is reported as a
        // settings reference under the plugin name, rewritten by putting the new id for that
        // plugin and removed by deleting the mapping.
        Map<String, String> mappings = s.commands().pluginMappings;
        for (Map.Entry<String, String> e : new ArrayList<>(mappings.entrySet())) {
          if (id.equals(e.getValue())) {
            String plugin = e.getKey();
            out.add(new Hit(new Reference(Kind.SETTINGS, "commands.pluginMappings", plugin, plugin, id),
                v -> mappings.put(plugin, v), () -> mappings.remove(plugin)));
          }
        }
      }
      // Other kinds have no tracked references and yield an empty list.
      default -> { }
    }
    return out;
  }

  private static void targets(ContentSet s, Kind kind, String id, List<Hit> out) {
    // Navigation targets are referenced through book-targets strings, which are parsed to match.
    for (DraftItem n : Lookup.items(s, Kind.NEWS, null)) {
      ServerInfoConfig.Announcement a = n.as(ServerInfoConfig.Announcement.class);
      String t = NewsLogic.linkTarget(a.link);
      if (t != null && points(t, kind, id)) {
        out.add(new Hit(new Reference(Kind.NEWS, n.id(), "link",
            Lookup.label(Kind.NEWS, n.id(), a), a.link),
            value -> a.link = retarget(t, kind, value), () -> {
              a.link = null;
              a.linkLabel = null;
            }));
      }
    }
    // Tiles are read from both sides, "L" and "R", each holding headed categories of tiles; only
    // jump commands can carry a book target.
    for (String side : List.of("L", "R")) {
      for (DraftItem h : Lookup.items(s, Kind.TILE_HEAD, side)) {
        QuickAccessConfig.QuickAccessCategory cat = h.as(QuickAccessConfig.QuickAccessCategory.class);
        for (DraftItem tile : Lookup.items(s, Kind.TILE, h.id())) {
          QuickAccessConfig.QuickAccessButton b = tile.as(QuickAccessConfig.QuickAccessButton.class);
          if (!BookTargets.isJump(b.command)) continue;
          String t = BookTargets.fromJump(b.command);
          if (t != null && points(t, kind, id)) {
            // keep the tile's own command leading "/" across the edit
            boolean slash = b.command.trim().startsWith("/");
            // A rewrite rebuilds the command as the optional slash, "infohub:" and the retargeted
            // string, so a NEWS rename to "new" on a slashed command writes "/infohub:news:new";
            // removal drops the whole tile from its category.
            out.add(new Hit(new Reference(Kind.TILE, tile.id(), "command",
                Lookup.label(Kind.TILE, tile.id(), b), b.command),
                value -> b.command = (slash ? "/" : "") + "infohub:" + retarget(t, kind, value),
                () -> cat.buttons.remove(b)));
          }
        }
      }
    }
    for (DraftItem c : Lookup.items(s, Kind.FAQ_CAT, null)) for (DraftItem q : Lookup.items(s, Kind.FAQ, c.id())) {
      FaqConfig.FaqEntry e = q.as(FaqConfig.FaqEntry.class);
      if (e.relatedLinks == null) continue;
      for (int i = 0; i < e.relatedLinks.size(); i++) {
        FaqConfig.RelatedLink link = e.relatedLinks.get(i);
        if (link == null || link.url == null) continue;
        if ("command".equalsIgnoreCase(link.action) || "url".equalsIgnoreCase(link.action)
            || link.url.startsWith("http")) continue; // not a book-navigation target
        // The url is trimmed only for parsing; a rewrite replaces the whole url with the
        // retargeted string.
        String t = NewsLogic.linkTarget(link.url.trim());
        if (t != null && points(t, kind, id)) {
          out.add(new Hit(new Reference(Kind.FAQ, q.id(), "relatedLinks[" + i + "].url",
              Lookup.label(Kind.FAQ, q.id(), e), link.url),
              value -> link.url = retarget(t, kind, value), () -> e.relatedLinks.remove(link)));
        }
      }
    }
    // Grid items are matched only for page references, and pages with a null id are skipped.
    if (kind == Kind.PAGE) for (CustomPagesConfig.CustomPage p : s.pages().pages) {
      if (p.id == null) continue;
      for (int i = 0; i < p.gridItems.size(); i++) {
        CustomPagesConfig.GridItem g = p.gridItems.get(i);
        // a page target is either "page:"-prefixed or a plain value on a "page" action
        if (g.actionValue == null) continue;
        String v = g.actionValue.trim();
        boolean prefixed = v.startsWith("page:");
        String target = prefixed ? v.substring(5) : ("page".equalsIgnoreCase(g.action) ? v : null);
        if (target == null || !target.split(":")[0].equals(id)) continue; // the page is the head even when sub-paged
        // keep the item's own form across the edit, the suffix preserved verbatim past the page id
        String gid = Ids.pageItem(p.id, i);
        String suffix = target.contains(":") ? target.substring(target.indexOf(':')) : "";
        out.add(new Hit(new Reference(Kind.GRID_ITEM, gid, "actionValue",
            Lookup.label(Kind.GRID_ITEM, gid, g), g.actionValue),
            nv -> g.actionValue = (prefixed ? "page:" : "") + nv + suffix,
            () -> p.gridItems.remove(g)));
      }
    }
  }

  /** Whether a live target string points at the given navigation target kind + id. */
  static boolean points(String target, Kind kind, String id) {
    // A RULE_CAT id matches both "rules" and "rule" targets on their first part, RULE matches the
    // id built from both parts, FAQ compares only the question leaf of the id, and SECTION
    // compares the tab part with the section's target name.
    BookTargets.Parsed p = BookTargets.parse(target);
    if (p == null) return false; // unparseable targets point at nothing
    return switch (kind) {
      case PAGE      -> "page".equals(p.kind()) && id.equals(p.a());
      case RULE_CAT  -> ("rules".equals(p.kind()) || "rule".equals(p.kind())) && id.equals(p.a());
      case RULE      -> "rule".equals(p.kind()) && id.equals(Ids.rule(p.a(), p.b()));
      case FAQ       -> "faq".equals(p.kind()) && p.a().equals(Ids.leafOf(Kind.FAQ, id));
      case NEWS      -> "news".equals(p.kind()) && id.equals(p.a());
      case SECTION   -> "tab".equals(p.kind()) && p.a().equals(BookTargets.sectionTarget(id));
      default        -> false;
    };
  }

  /** Rebuilds a target string around a new id, keeping its kind and sub-target parts verbatim. */
  static String retarget(String target, Kind kind, String newId) {
    // Unparseable targets come back unchanged, as do kinds without a case below.
    BookTargets.Parsed p = BookTargets.parse(target);
    if (p == null) return target;
    // The leaf is the part after the last colon, so "general:3" gives "3" and an id without a
    // colon is its own leaf; RULE keeps the target's first part and swaps in this leaf.
    String leaf = newId.contains(":") ? newId.substring(newId.lastIndexOf(':') + 1) : newId;
    return switch (kind) {
      case PAGE     -> "page:" + newId + (p.b() != null ? ":" + p.b() : "");
      // A category rename keeps a "rules" target as a whole-category link, while a "rule" target
      // keeps its second part after the new category id.
      case RULE_CAT -> "rules".equals(p.kind()) ? "rules:" + newId : "rule:" + newId + ":" + p.b();
      case RULE     -> "rule:" + p.a() + ":" + leaf;
      case FAQ      -> "faq:" + leaf;
      case NEWS     -> "news:" + newId;
      default       -> target;
    };
  }
}
