package com.talmevia.infohub.admin;

/** How serious a reported issue is. */
public enum Severity {
  /**
   * Declared from most to least serious.
   */
  ERROR,
  WARNING,
  INFO
}
