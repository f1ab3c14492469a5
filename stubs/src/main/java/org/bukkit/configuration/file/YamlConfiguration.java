// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: SnakeYAML reads and writes the text;
// maps become sections and items are stored under "==: org.bukkit.inventory.ItemStack" as Bukkit does.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM = "org.bukkit.inventory.ItemStack";

    @Override
    public void loadFromString(String contents) throws Exception {
        map.clear();
        Object root = new Yaml().load(contents);
        if (root == null) return;
        // A top level that is not a map throws IllegalArgumentException here; Bukkit throws
        // InvalidConfigurationException.
        if (!(root instanceof Map<?, ?> values)) throw new IllegalArgumentException("Top level is not a map");
        values.forEach((key, value) -> set(String.valueOf(key), read(value)));
    }

    @SuppressWarnings("unchecked")
    private static Object read(Object value) {
        // Only items are rebuilt from "==" maps here; Bukkit rebuilds any registered serializable
        // class.
        if (value instanceof Map<?, ?> values && ITEM.equals(values.get("=="))) return ItemStack.deserialize((Map<String, Object>) values);
        if (value instanceof Map<?, ?> values) {
            MemorySection section = new MemorySection();
            values.forEach((key, inner) -> section.set(String.valueOf(key), read(inner)));
            return section;
        }
        if (value instanceof List<?> list) return list.stream().map(item -> item instanceof Map<?, ?> ? readListed(item) : item).toList();
        return value;
    }

    /** Maps inside lists stay maps, as in Bukkit, unless they hold an item. */
    private static Object readListed(Object item) { return read(item) instanceof ItemStack stack ? stack : item; }

    private static Object write(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> values = new LinkedHashMap<>();
            section.getValues(false).forEach((key, inner) -> values.put(key, write(inner)));
            return values;
        }
        if (value instanceof ItemStack stack) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("==", ITEM);
            values.putAll(stack.serialize());
            return values;
        }
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::write).toList();
        return value;
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(write(this));
    }
}
