// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws Exception;
    /**
     * Unlike Bukkit, this stub does not create missing parent folders.
     */
    public void save(File file) throws Exception { Files.writeString(file.toPath(), saveToString()); }
    public void load(File file) throws Exception { loadFromString(Files.readString(file.toPath())); }
}
