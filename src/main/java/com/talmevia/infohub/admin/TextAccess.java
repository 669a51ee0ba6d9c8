package com.talmevia.infohub.admin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective access to the translatable-text convention of the config records:
 * a public {@code String} field next to a public {@code Map<String, Map<String, String>> i18n}.
 */
final class TextAccess {
  /**
   * Keys are the class name plus "#" and the field name. Only found fields are cached, so a miss
   * is looked up again on every call.
   */
  private static final Map<String, Field> CACHE = new ConcurrentHashMap<>();

  private TextAccess() { }

  /** The current string value of a plain field, or null.  Never throws. */
  static String plain(Object entity, String key) {
    Field f = field(entity, key);
    // A field that is not a String reads as null.
    if (f == null || f.getType() != String.class) return null;
    try { return (String) f.get(entity); } catch (IllegalAccessException e) { return null; }
  }

  /** Writes a plain field; a field that does not exist is a silent no-op. */
  static void setPlain(Object entity, String key, String value) {
    Field f = field(entity, key);
    // A field that is not a String is left untouched.
    if (f == null || f.getType() != String.class) return;
    try { f.set(entity, value); } catch (IllegalAccessException ignored) { }
  }

  /** The entity's i18n map (lang → field → value), or null when absent.  Never throws. */
  @SuppressWarnings("unchecked")
  static Map<String, Map<String, String>> i18n(Object entity) {
    Field f = field(entity, "i18n");
    if (f == null || !Map.class.isAssignableFrom(f.getType())) return null;
    try { return (Map<String, Map<String, String>>) f.get(entity); }
    catch (IllegalAccessException | ClassCastException e) { return null; }
  }

  /** Writes the i18n map; a record without an i18n field is a silent no-op. */
  static void setI18n(Object entity, Map<String, Map<String, String>> value) {
    Field f = field(entity, "i18n");
    if (f == null || !Map.class.isAssignableFrom(f.getType())) return;
    try { f.set(entity, value); } catch (IllegalAccessException ignored) { }
  }

  /** Whether the entity's type carries the translatable-text convention at all. */
  static boolean translatable(Object entity) {
    Field f = field(entity, "i18n");
    return f != null && Map.class.isAssignableFrom(f.getType());
  }

  private static Field field(Object entity, String key) {
    if (entity == null || key == null) return null;
    String cacheKey = entity.getClass().getName() + "#" + key;
    Field cached = CACHE.get(cacheKey);
    if (cached != null) return cached;
    // Walks up the superclass chain, and the first declaration found wins, so a subclass field
    // hides a superclass one.
    for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(key);
        if (!Modifier.isPublic(f.getModifiers())
            || Modifier.isStatic(f.getModifiers())) {
          // A static or non-public field with this name ends the search, even if a superclass
          // declares a public one.
          return null; // only public instance fields count
        }
        CACHE.put(cacheKey, f);
        return f;
      } catch (NoSuchFieldException ignored) {
        // keep walking up
      }
    }
    return null;
  }
}
