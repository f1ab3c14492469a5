// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: plugin.yml as read, where keys such
// as permission names keep their dots.
package org.bukkit.plugin;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(String pluginYml) { yaml = new Yaml().load(pluginYml); }
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public Map<String, Map<String, Object>> getCommands() { return sections("commands"); }
    /** Each permission with its settings, such as its default. */
    public Map<String, Map<String, Object>> getPermissions() { return sections("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> sections(String key) { return (Map<String, Map<String, Object>>) yaml.getOrDefault(key, Map.of()); }
}
