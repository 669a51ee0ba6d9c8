package com.talmevia.infohub.admin;

import java.util.Locale;
import java.util.Objects;

/**
 * One human-readable line of a dry run. This carries the ingredients (kind,
 * id, field, both values, and where clicking takes you), and the editor turns
 * them into translations and links.
 *
 * @param field  the field path; a blank field means the line concerns the
 *               whole object, and {@link Op#OPTION} lines render from
 *               {@link #label}
 */
public record Change(Kind kind,
	String objectId,
	Op op,
	String field,
	String label,
	String before,
	String after,
	JumpTarget target) {

	public Change {
		Objects.requireNonNull(kind, "kind");
		Objects.requireNonNull(op, "op");
		// A null field becomes "", so wholeObject and optionKey never see null.
		field = field == null ? "" : field;
	}

	public enum Op {
		/** New object; {@code after} names it. */
		ADDED,
		/** One field changed; both values carried for rendering. */
		CHANGED,
		/** Object gone; {@code before} names it. */
		REMOVED,
		/** Object renamed. */
		RENAMED,
		/** Order changed. */
		MOVED,
		/** A global admin option, rendered from {@code label}. */
		OPTION;

		public String key() {
			// CHANGED gives "ihadmin.op.changed". Locale.ROOT keeps the key the same under any
			// default locale.
			return "ihadmin.op." + name().toLowerCase(Locale.ROOT);
		}
	}

	/** Translation key for an option line's wording. */
	public String optionKey() {
		return "ihadmin.option." + field;
	}

	public boolean wholeObject() {
		return field.isEmpty();
	}

	/** A lossless single-line dump for logs and test diagnostics. */
	@Override
	public String toString() {
		return kind + ":" + objectId + " " + op + " " + field + " " + before + " -> " + after;
	}
}
