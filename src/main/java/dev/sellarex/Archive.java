/*
 * Keeps actors.yml as one in-memory YAML tree and gives out an ActorRecord for each section under
 * "actors". Each record wraps its live section, so edits through a record change the tree
 * directly. create and delete update the map and the tree together and write the file at once; any
 * other change reaches disk only when save is called. Every write replaces the whole file through
 * atomic.
 */
package dev.sellarex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The actors.yml store: one section under "actors" for each NPC. */
public final class Archive {
    private final Path path;
    private final YamlConfiguration data = new YamlConfiguration();
    private final Map<String, ActorRecord> records = new LinkedHashMap<>();

    public Archive(Path path) throws Exception {
        this.path = path;
        // A missing file leaves the tree empty, so the archive starts with no records.
        if (Files.exists(path)) data.load(path.toFile());
        ConfigurationSection actors = data.getConfigurationSection("actors");
        // The linked map keeps the file's key order, which all() returns.
        if (actors != null) for (String id : actors.getKeys(false)) records.put(id, new ActorRecord(id, actors.getConfigurationSection(id)));
    }

    public List<ActorRecord> all() { return List.copyOf(records.values()); }
    public ActorRecord find(String id) { return id == null ? null : records.get(id); }

    public ActorRecord create(String id, String type, Spot home) throws Exception {
        // The id is checked before any section exists, so a refused call leaves both the tree and
        // the file unchanged.
        if (id == null || id.isEmpty() || records.containsKey(id)) throw new IllegalArgumentException("ID");
        ActorRecord record = new ActorRecord(id, data.createSection("actors." + id));
        record.put("type", type);
        home.write(record.document);
        records.put(id, record);
        save();
        return record;
    }

    public void delete(ActorRecord record) throws Exception {
        records.remove(record.id);
        data.set("actors." + record.id, null);
        save();
    }

    public void save() throws Exception { atomic(path, data.saveToString()); }

    /** Writes a temporary file beside the target and moves it over the old one. */
    public static void atomic(Path path, String text) throws IOException {
        // The temporary file sits in the same folder as the target and is named after it plus
        // ".tmp"; after the move only the target remains.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, text);
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
