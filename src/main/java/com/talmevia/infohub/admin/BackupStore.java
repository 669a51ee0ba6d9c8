package com.talmevia.infohub.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talmevia.infohub.config.JsonStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Timestamped backup sets under {@code backups/} in the data folder. A set is
 * one save's files, copied exactly as the disk held them; the manifest
 * remembers which files actually existed, so a restore can undo both edits
 * <em>and</em> the creation of files that were new at that save.
 *
 * <p>Every path the manifest names is resolved against a real folder first,
 * so nothing may climb out of the data folder.
 */
final class BackupStore {

	static final int KEEP = 20;
	static final String FOLDER = "backups";
	private static final String MANIFEST = "manifest.json";

	private static final Gson GSON = new GsonBuilder()
		.setPrettyPrinting()
		.disableHtmlEscaping()
		.create();

	/**
	 * Milliseconds keep the ids of rapid saves apart; any ids that still collide get a suffix in
	 * create.
	 */
	private static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS")
		.withZone(ZoneId.systemDefault());

	private BackupStore() {
	}

	/**
	 * Copy the named files (relative to the data folder) into a fresh backup
	 * set. Files that do not exist copy nothing — their absence is recorded,
	 * and a restore of the set deletes any file created since.
	 */
	static String create(Path dataFolder, String admin, int changes, boolean console,
		List<String> relPaths) throws IOException {
		long now = System.currentTimeMillis();
		// sanitize limits the admin part to letters, digits, '_' and '-', so the id is always a
		// plain folder name.
		String base = ID_TIME.format(Instant.ofEpochMilli(now)) + "_" + sanitize(admin);
		Path root = dataFolder.resolve(FOLDER);
		String id = base;
		int suffix = 2;
		// A second set with the same base becomes base-2, then base-3, and so on.
		while (Files.exists(root.resolve(id))) {
			id = base + "-" + suffix++;
		}
		Path dir = root.resolve(id);
		Files.createDirectories(dir);
		try {
			Manifest m = new Manifest();
			m.admin = admin;
			m.createdAt = now;
			m.changes = changes;
			m.console = console;
			for (String rel : relPaths) {
				Path source = resolveInside(dataFolder, rel);
				// Only a regular file counts as existing; anything else is recorded as absent and
				// not copied.
				boolean existed = Files.isRegularFile(source);
				if (existed) {
					Path copy = resolveInside(dir.resolve("files"), rel);
					Files.createDirectories(copy.getParent());
					Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
				}
				m.files.add(new Entry(rel, existed));
			}
			// The manifest is written last and atomically, so its presence marks a complete set.
			JsonStore.writeAtomic(dir.resolve(MANIFEST), GSON.toJson(m));
		} catch (IOException | RuntimeException e) {
			// A set without its manifest is invisible to every reader — a
			// partial write must not leak a directory nobody will ever see or
			// delete, let alone prune.
			deleteTree(dir);
			throw e;
		}
		// Pruning runs after the new set is finished, so the new set counts among the KEEP that
		// stay.
		prune(dataFolder, KEEP);
		return id;
	}

	/** Every readable set, newest first. */
	static List<BackupInfo> list(Path dataFolder) {
		List<BackupInfo> out = new ArrayList<>();
		for (Path dir : sets(dataFolder)) {
			Manifest m = manifest(dir);
			if (m == null) {
				continue;
			}
			List<String> files = new ArrayList<>();
			for (Entry e : m.files) {
				files.add(e.path);
			}
			out.add(new BackupInfo(dir.getFileName().toString(), m.createdAt, m.admin, m.changes, files));
		}
		// Sets with equal createdAt fall back to id in reverse order, so the listing order stays
		// fixed.
		out.sort(Comparator.comparingLong(BackupInfo::createdAt).reversed()
			.thenComparing(BackupInfo::id, Comparator.reverseOrder()));
		return out;
	}

	static Optional<BackupInfo> newest(Path dataFolder) {
		List<BackupInfo> all = list(dataFolder);
		return all.isEmpty() ? Optional.empty() : Optional.of(all.getFirst());
	}

	static Optional<BackupInfo> find(Path dataFolder, String id) {
		return list(dataFolder).stream().filter(b -> b.id().equals(id)).findFirst();
	}

	/**
	 * Put a set's files back, each through a temp-then-atomic-move. A file the
	 * set recorded as absent is deleted instead. Files the set does not name
	 * are left alone.
	 *
	 * @throws IOException if the manifest is unreadable, or a recorded
	 *                     existing file whose copy is missing — checked before
	 *                     anything is touched, so a damaged set restores
	 *                     nothing instead of half
	 */
	static List<String> restore(Path dataFolder, String id) throws IOException {
		Path dir = dataFolder.resolve(FOLDER).resolve(id);
		Manifest m = manifest(dir);
		if (m == null) {
			throw new IOException("backup " + id + " has no manifest");
		}
		// Validation pass: every path and every copy is checked before the second loop writes
		// anything.
		for (Entry e : m.files) {
			// Called only for its check; it throws if the path leaves the data folder.
			resolveInside(dataFolder, e.path);
			if (e.existed && !Files.isRegularFile(resolveInside(dir.resolve("files"), e.path))) {
				throw new IOException("backup " + id + " lacks its copy of " + e.path);
			}
		}
		List<String> restored = new ArrayList<>();
		for (Entry e : m.files) {
			Path target = resolveInside(dataFolder, e.path);
			if (e.existed) {
				Path copy = resolveInside(dir.resolve("files"), e.path);
				Files.createDirectories(target.getParent());
				// The temp file sits beside the target, so the move stays on one file system and
				// can be atomic.
				Path tmp = target.resolveSibling(target.getFileName() + ".restore.tmp");
				Files.copy(copy, tmp, StandardCopyOption.REPLACE_EXISTING);
				try {
					Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException ex) {
					Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
				}
			} else {
				Files.deleteIfExists(target);
			}
			restored.add(e.path);
		}
		return restored;
	}

	/**
	 * Render a whole backup set into {@code target}: copy every managed file
	 * from the live folder, then lay the set's own files on top, deleting
	 * files the set recorded as absent.
	 */
	static void materialize(Path dataFolder, String id, Path target) throws IOException {
		for (FileId f : FileId.values()) {
			Path source = dataFolder.resolve(f.path());
			if (Files.isRegularFile(source)) {
				Path copy = target.resolve(f.path());
				Files.createDirectories(copy.getParent());
				Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path dir = dataFolder.resolve(FOLDER).resolve(id);
		Manifest m = manifest(dir);
		if (m == null) {
			throw new IOException("backup " + id + " has no manifest");
		}
		for (Entry e : m.files) {
			Path to = resolveInside(target, e.path);
			if (e.existed) {
				Files.createDirectories(to.getParent());
				Files.copy(resolveInside(dir.resolve("files"), e.path), to, StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.deleteIfExists(to);
			}
		}
	}

	static void delete(Path dataFolder, String id) {
		deleteTree(dataFolder.resolve(FOLDER).resolve(id));
	}

	/** Keep the newest {@code keep} sets, delete the rest. */
	static void prune(Path dataFolder, int keep) {
		// Sets without a readable manifest are never listed, so they are never pruned. A keep of
		// zero deletes every listed set.
		List<BackupInfo> all = list(dataFolder);
		for (int i = keep; i < all.size(); i++) {
			delete(dataFolder, all.get(i).id());
		}
	}

	/**
	 * Resolve {@code rel} under {@code root} and refuse anything that leaves
	 * it — the gate every name from a manifest passes through.
	 */
	static Path resolveInside(Path root, String rel) throws IOException {
		Path base = root.toAbsolutePath().normalize();
		Path p = base.resolve(rel).normalize();
		// Path.startsWith compares whole name elements, so a sibling like "data2" does not pass as
		// inside "data". Any name containing "..", even "a..b", is refused.
		if (p.startsWith(base) && !rel.contains("..")) {
			return p;
		}
		throw new IOException("path outside the data folder: " + rel);
	}

	/** The existing set directories, unsorted. */
	private static List<Path> sets(Path dataFolder) {
		Path root = dataFolder.resolve(FOLDER);
		if (!Files.isDirectory(root)) {
			return List.of();
		}
		try (Stream<Path> s = Files.list(root)) {
			return s.filter(Files::isDirectory).toList();
		} catch (IOException e) {
			return List.of();
		}
	}

	/** The parsed manifest, or {@code null} when it is missing or unreadable. */
	private static Manifest manifest(Path dir) {
		Path file = dir.resolve(MANIFEST);
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try {
			Manifest m = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Manifest.class);
			// An explicit null "files" would otherwise break every loop over the entries.
			if (m != null && m.files == null) {
				m.files = new ArrayList<>();
			}
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	/** Best-effort delete; a file that resists deletion just stays behind. */
	static void deleteTree(Path dir) {
		if (!Files.exists(dir)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(dir)) {
			// Reverse order puts children before their parent, so each directory is empty by the
			// time it is deleted.
			for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(p);
			}
		} catch (IOException ignored) {
			// Best-effort.
		}
	}

	private static String sanitize(String admin) {
		// A null admin becomes "admin"; "Ann Lee!" becomes "Ann_Lee_".
		String s = admin == null ? "admin" : admin.replaceAll("[^A-Za-z0-9_-]", "_");
		// A name that ends up empty becomes "admin"; longer ones are cut to 32 characters.
		return s.isEmpty() ? "admin" : (s.length() > 32 ? s.substring(0, 32) : s);
	}

	/** One recorded file: its data-folder-relative path and whether it existed then. */
	static final class Entry {
		String path;
		boolean existed;

		/**
		 * No-argument constructor for Gson when it reads a manifest.
		 */
		Entry() {
		}

		Entry(String path, boolean existed) {
			this.path = path;
			this.existed = existed;
		}
	}

	/** The set's manifest. */
	static final class Manifest {
		String admin;
		long createdAt;
		int changes;
		boolean console;
		List<Entry> files = new ArrayList<>();
	}
}
