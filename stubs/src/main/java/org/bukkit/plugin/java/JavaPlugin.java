// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the host calls init before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private java.util.Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the host once, before onEnable. */
    public final void init(PluginDescriptionFile description, File dataFolder, ClassLoader loader, Logger logger, java.util.Map<String, PluginCommand> commands) {
        this.description = description; this.dataFolder = dataFolder; this.loader = loader; this.logger = logger; this.commands = commands;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public final boolean isEnabled() { return enabled; }
    public void onEnable() {}
    public void onDisable() {}
    public final String getName() { return description.getName(); }
    public final PluginDescriptionFile getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public InputStream getResource(String name) { return loader.getResourceAsStream(name); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // A missing bundled config.yml is skipped here and the data folder is not created;
            // Bukkit's saveResource throws for a missing resource and makes the folder.
            if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception failure) { logger.severe("Could not save config.yml: " + failure); }
    }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }

    public void reloadConfig() {
        // Unlike Bukkit, the bundled config.yml is not attached as defaults, so keys missing from
        // the file read as absent.
        config = new YamlConfiguration();
        try { File file = new File(dataFolder, "config.yml"); if (file.exists()) config.load(file); }
        catch (Exception failure) { logger.severe("Could not load config.yml: " + failure); }
    }

    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); }
        catch (Exception failure) { logger.severe("Could not save config.yml: " + failure); }
    }
}
