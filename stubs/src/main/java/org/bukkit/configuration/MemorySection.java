// Stand-in for Paper's org.bukkit.configuration.MemorySection: nested sections addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * getKeys and getValues ignore deep and give only top-level entries; Bukkit adds nested paths
     * when it is true.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(map); }

    /**
     * An empty path gives null here, whereas Bukkit returns the section itself.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1)) : null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (map.get(head) instanceof MemorySection child) child.set(path.substring(dot + 1), value);
        else if (value != null) createSection(head).set(path.substring(dot + 1), value);
    }

    public MemorySection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    public MemorySection createSection(String path, Map<?, ?> values) {
        MemorySection section = createSection(path);
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> inner) section.createSection(String.valueOf(key), inner);
            else section.set(String.valueOf(key), value);
        });
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection section ? section : null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object value = get(path); return value == null || value instanceof ConfigurationSection ? def : value.toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number number ? number.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean flag ? flag : def; }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack stack ? stack : null; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) if (item != null && !(item instanceof Map)) result.add(item.toString());
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) if (item instanceof Map<?, ?> values) result.add(values);
        return result;
    }
}
