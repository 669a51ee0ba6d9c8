/*
 * Shows a single rule on an interactive page. build appends the layout and detail content, then
 * fills fixed UI paths with the rule number, title, severity colour and label, the short text, the
 * full text wrapped at 85 characters and an optional consequence block, and adds back and
 * quick-access sidebars. build and handleDataEvent both do their work inside KsLang.run for the
 * page's player. Incoming events are decoded through PageEventData.CODEC: a back target of "rules"
 * opens a new RulesCategoriesPage, and a non-empty quick command goes to SidebarHelper. Nothing on
 * the page changes after construction; all shown data comes from the constructor's rule and
 * number.
 */
package com.talmevia.infohub.ui.rules;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.SidebarHelper;
import com.talmevia.infohub.util.ColorCodeParser;

import javax.annotation.Nonnull;

/**
 * Rule detail page - displays complete information about a rule.
 *
 * <p>Features:
 * <ul>
 *   <li>Short and full text of the rule
 *   <li>Consequence section (if defined)
 *   <li>Back button to return to the rules categories
 * </ul>
 */
public class RuleDetailPage extends InteractiveCustomUIPage<RuleDetailPage.PageEventData> {

  private final InfoHubPlugin plugin;
  private final Player player;
  private final PlayerRef playerRef;
  private final RulesConfig.Rule rule;
  /**
   * Shown verbatim after a "#" prefix, so the caller decides numbering; it is not read from the
   * rule.
   */
  private final int ruleNumber;

  public RuleDetailPage(
      InfoHubPlugin plugin,
      Player player,
      PlayerRef playerRef,
      RulesConfig.Rule rule,
      int ruleNumber) {
    // The codec given here is what turns each incoming event payload into the PageEventData passed
    // to handleDataEvent.
    super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
    this.plugin = plugin;
    this.player = player;
    this.playerRef = playerRef;
    this.rule = rule;
    this.ruleNumber = ruleNumber;
  }

  @Override
  public void build(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull UICommandBuilder ui,
      @Nonnull UIEventBuilder events,
      @Nonnull Store<EntityStore> store) {

    KsLang.run(
        playerRef,
        () -> {
          ui.append("Pages/InfoHub/InfoHubLayout.ui");

          // Header with page title
          ui.set(
              "#MainContent #Title #TitleLabel.Text",
              plugin.translate("rules.detail.title").toUpperCase());

          // Appended into #Content before any #ContentWrapper path is set below, because those
          // paths are set on elements inside this appended file.
          ui.append("#MainContent #Content", "Pages/InfoHub/Rules/RuleDetailContent.ui");

          // Rule header
          ui.set(
              "#MainContent #Content #ContentWrapper #RuleHeader #RuleNumber.Text",
              "#" + ruleNumber);
          ui.set(
              "#MainContent #Content #ContentWrapper #RuleHeader #RuleTitle.Text",
              rule.title != null ? rule.title : "");

          // Severity indicator with color coding
          String severityColor = getSeverityColor(rule.severity);
          // The colour is chosen case-insensitively, e.g. severity "Warning" lowercases to
          // "warning" and gives "#f39c12".
          ui.set(
              "#MainContent #Content #ContentWrapper #RuleHeader #SeverityIndicator.Background",
              severityColor);
          ui.set(
              "#MainContent #Content #ContentWrapper #RuleHeader #SeverityLabel.Text",
              formatSeverity(rule.severity));

          // Description with color-code support
          String shortText = rule.getShortText();
          // Text containing colour codes is parsed into spans with "#bfcdd5" as the colour
          // argument and written to TextSpans; otherwise the plain Text property gets the string,
          // with null shown as empty.
          if (shortText != null && ColorCodeParser.hasColorCodes(shortText)) {
            ui.set(
                "#MainContent #Content #ContentWrapper #DescriptionSection #ShortDesc.TextSpans",
                ColorCodeParser.parse(shortText, "#bfcdd5"));
          } else {
            ui.set(
                "#MainContent #Content #ContentWrapper #DescriptionSection #ShortDesc.Text",
                shortText != null ? shortText : "");
          }

          String fullText = rule.getFullText();

          // Wrap full text manually at 85 chars per line
          String wrappedFullText = wrapText(fullText != null ? fullText : "", 85);

          // The colour-code check runs on the wrapped string, and wrapping only swaps separating
          // spaces for line breaks, so codes inside words reach the parser as they were.
          if (ColorCodeParser.hasColorCodes(wrappedFullText)) {
            ui.set(
                "#MainContent #Content #ContentWrapper #DescriptionSection #FullTextContainer #FullText.TextSpans",
                ColorCodeParser.parse(wrappedFullText, "#96a9be"));
          } else {
            ui.set(
                "#MainContent #Content #ContentWrapper #DescriptionSection #FullTextContainer #FullText.Text",
                wrappedFullText);
          }

          // Consequence section (if defined)
          if (rule.consequence != null && !rule.consequence.isEmpty()) {
            // Visible is set explicitly in both branches. A consequence made only of spaces still
            // counts as non-empty and is shown.
            ui.set(
                "#MainContent #Content #ContentWrapper #DescriptionSection #ConsequenceSection.Visible",
                true);
            if (ColorCodeParser.hasColorCodes(rule.consequence)) {
              ui.set(
                  "#MainContent #Content #ContentWrapper #DescriptionSection #ConsequenceSection #ConsequenceText.TextSpans",
                  ColorCodeParser.parse(rule.consequence, "#e74c3c"));
            } else {
              ui.set(
                  "#MainContent #Content #ContentWrapper #DescriptionSection #ConsequenceSection #ConsequenceText.Text",
                  rule.consequence);
            }
          } else {
            ui.set(
                "#MainContent #Content #ContentWrapper #DescriptionSection #ConsequenceSection.Visible",
                false);
          }

          // Setup sidebars with back button
          SidebarHelper.setupBackButton(plugin, ui, events, true, "rules");
          SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);
        });
  }

  /**
   * Null and unknown severities fall back to "#96a9be". Each level has two accepted spellings,
   * e.g. "ban" and "critical" both give "#8e44ad".
   */
  private String getSeverityColor(String severity) {
    if (severity == null) return "#96a9be";
    return switch (severity.toLowerCase()) {
      case "low", "info" -> "#3498db";
      case "medium", "warning" -> "#f39c12";
      case "high", "severe" -> "#e74c3c";
      case "critical", "ban" -> "#8e44ad";
      default -> "#96a9be";
    };
  }

  /**
   * Known severities map to translated labels, e.g. "BAN" gives
   * translate("rules.severity.critical"). An unknown value is shown exactly as written, and null
   * becomes empty.
   */
  private String formatSeverity(String severity) {
    if (severity == null) return "";
    return switch (severity.toLowerCase()) {
      case "low", "info" -> plugin.translate("rules.severity.low");
      case "medium", "warning" -> plugin.translate("rules.severity.medium");
      case "high", "severe" -> plugin.translate("rules.severity.high");
      case "critical", "ban" -> plugin.translate("rules.severity.critical");
      default -> severity;
    };
  }

  /**
   * Wraps text by inserting newlines at word boundaries.
   *
   * @param text The text to wrap
   * @param maxCharsPerLine Maximum characters per line
   * @return Text with manual newlines inserted
   */
  private String wrapText(String text, int maxCharsPerLine) {
    // Returns the input unchanged for null, empty or a non-positive width. build never passes null
    // because it substitutes "".
    if (text == null || text.isEmpty() || maxCharsPerLine <= 0) {
      return text;
    }

    StringBuilder result = new StringBuilder();
    // Words are split on single spaces and rejoined with a space or a newline. For example, with
    // width 10, "aaaa bbbb cccc" gives "aaaa" (4), then "bbbb" fits since 4+1+4=9, then "cccc"
    // needs 9+1+4=14 and wraps, producing "aaaa bbbb\ncccc".
    String[] words = text.split(" ");
    int currentLineLength = 0;

    for (String word : words) {
      // A word longer than the width is never split. It gets its own line, and the following word
      // then always wraps because the line length already exceeds the width. For any other word,
      // the fit test counts the separating space only when the line is non-empty.
      if (word.length() > maxCharsPerLine) {
        // Very long word - put it on its own line
        if (currentLineLength > 0) {
          result.append("\n");
        }
        result.append(word);
        currentLineLength = word.length();
      } else if (currentLineLength + word.length() + (currentLineLength > 0 ? 1 : 0) > maxCharsPerLine) {
        // Word doesn't fit - start new line
        result.append("\n");
        result.append(word);
        currentLineLength = word.length();
      } else {
        // Word fits - append
        if (currentLineLength > 0) {
          result.append(" ");
          // The separating space counts toward the line length, matching the +1 in the fit test.
          currentLineLength++;
        }
        result.append(word);
        currentLineLength += word.length();
      }
    }

    return result.toString();
  }

  @Override
  public void handleDataEvent(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull Store<EntityStore> store,
      @Nonnull PageEventData data) {

    // Back navigation is checked before quick commands, and an event with neither set does
    // nothing.
    KsLang.run(
        playerRef,
        () -> {
          // Handle back navigation via command buttons
          if (data.backTo != null) {
            navigateBack(data.backTo, ref, store);
            return;
          }

          // Handle quick action buttons
          if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
            SidebarHelper.executeQuickAction(player, data.quickCmd);
            return;
          }
        });
  }

  private void navigateBack(String target, Ref<EntityStore> ref, Store<EntityStore> store) {
    // Only "rules" is acted on; any other target leaves this page open.
    if ("rules".equals(target)) {
      // Return to the rules categories page
      RulesCategoriesPage page = new RulesCategoriesPage(plugin, player, playerRef);
      // A new RulesCategoriesPage starts at page 0, not at the page the player left.
      player.getPageManager().openCustomPage(ref, store, page);
    }
  }

  /**
   * Event data for rule detail page interactions.
   *
   * <p>Events:
   * <ul>
   *   <li>action - Generic actions
   *   <li>quickCmd - Quick action buttons from sidebar
   *   <li>backTo - Back navigation
   * </ul>
   */
  public static class PageEventData {
    /**
     * Maps the payload keys "Action", "QuickCmd" and "BackTo" onto the three fields;
     * handleDataEvent treats a null field as not sent.
     */
    public static final BuilderCodec<PageEventData> CODEC =
        BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(
                new KeyedCodec<>("Action", Codec.STRING),
                (data, value) -> data.action = value,
                data -> data.action)
            .addField(
                new KeyedCodec<>("QuickCmd", Codec.STRING),
                (data, value) -> data.quickCmd = value,
                data -> data.quickCmd)
            .addField(
                new KeyedCodec<>("BackTo", Codec.STRING),
                (data, value) -> data.backTo = value,
                data -> data.backTo)
            .build();

    private String action;
    private String quickCmd;
    private String backTo;
  }
}
