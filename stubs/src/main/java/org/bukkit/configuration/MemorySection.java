// Stand-in for Paper 1.20.4's org.bukkit.configuration.MemorySection: a section of dotted paths kept in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    protected MemorySection() {
        this.path = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        // The parent is ignored and the path is stored as given, whereas Bukkit records the parent
        // and root and builds the full path itself.
        this.path = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        // No defaults are consulted, so get, contains and the typed getters see only stored
        // values, while Bukkit falls back to the root's defaults.
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            section = section.child(path.substring(0, dot), false);
            if (section == null) {
                return def;
            }
            path = path.substring(dot + 1);
        }
        Object value = section.map.get(path);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            section = section.child(path.substring(0, dot), value != null);
            if (section == null) {
                return;
            }
            path = path.substring(dot + 1);
        }
        if (value == null) {
            section.map.remove(path);
        } else {
            section.map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            section = section.child(path.substring(0, dot), true);
            path = path.substring(dot + 1);
        }
        MemorySection created = new MemorySection(section, section.path.isEmpty() ? path : section.path + "." + path);
        section.map.put(path, created);
        return created;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> m) {
                section.createSection(String.valueOf(e.getKey()), m);
            } else {
                section.set(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    /** Like Bukkit, but a plain Map value (set by code) also comes back as a section. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        if (value instanceof Map<?, ?> m) {
            // The new section replaces the Map stored under that path, so this read changes the
            // stored value.
            return createSection(path, new LinkedHashMap<>(m));
        }
        return value instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        Object value = get(path);
        // Also true for a plain Map, which Bukkit reports as false.
        return value instanceof ConfigurationSection || value instanceof Map;
    }

    /** The child section under one key; with create, a missing or non-section value is replaced. */
    private MemorySection child(String key, boolean create) {
        Object value = map.get(key);
        if (value instanceof MemorySection section) {
            return section;
        }
        if (value instanceof Map<?, ?> m) {
            // A plain Map met while walking a path is turned into a section stored in its place,
            // so even a get rewrites this map; Bukkit does not treat a Map as a section.
            return (MemorySection) createSection(key, new LinkedHashMap<>(m));
        }
        return create ? (MemorySection) createSection(key) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
