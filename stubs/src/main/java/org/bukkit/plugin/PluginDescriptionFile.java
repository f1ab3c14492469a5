// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: plugin.yml as read.
package org.bukkit.plugin;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
    private final YamlConfiguration yaml = new YamlConfiguration();

    public PluginDescriptionFile(String pluginYml) throws Exception { yaml.loadFromString(pluginYml); }
    public String getName() { return yaml.getString("name"); }
    public String getVersion() { return yaml.getString("version"); }
    public String getMain() { return yaml.getString("main"); }
    public Map<String, Map<String, Object>> getCommands() { return sections("commands"); }
    /** Each permission with its settings, such as its default. */
    public Map<String, Map<String, Object>> getPermissions() { return sections("permissions"); }

    private Map<String, Map<String, Object>> sections(String key) {
        var found = yaml.getConfigurationSection(key);
        var result = new java.util.LinkedHashMap<String, Map<String, Object>>();
        if (found != null) for (String name : found.getKeys(false)) result.put(name, found.getConfigurationSection(name).getValues(false));
        return result;
    }
}
