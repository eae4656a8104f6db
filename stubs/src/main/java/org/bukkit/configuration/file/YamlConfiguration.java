// Stand-in for Paper 1.20.4's org.bukkit.configuration.file.YamlConfiguration: block-style YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        yaml = new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        String dump = yaml.dump(toPlain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            // Comments in the text are dropped here, while Paper's YamlConfiguration keeps them
            // and writes them back on save.
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        if (input == null) {
            return;
        }
        if (!(input instanceof Map<?, ?> top)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        fill(this, top);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            log("Cannot load " + file, e);
        }
        return config;
    }

    private static void log(String message, Exception e) {
        // Logging happens only when a server is set, while Bukkit.getLogger() in Bukkit reads the
        // logger from the server it needs.
        if (Bukkit.getServer() != null) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, message, e);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) throws InvalidConfigurationException {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            if (value instanceof Map<?, ?> m && !m.containsKey("==")) {
                fill(section.createSection(key), m);
            } else {
                section.set(key, revive(value));
            }
        }
    }

    /** Turns maps with a "==" class marker back into objects through their static deserialize(Map). */
    private static Object revive(Object value) throws InvalidConfigurationException {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) {
                out.add(revive(o));
            }
            return out;
        }
        if (!(value instanceof Map<?, ?> m)) {
            return value;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            out.put(String.valueOf(e.getKey()), revive(e.getValue()));
        }
        Object type = out.get("==");
        if (type == null) {
            return out;
        }
        try {
            // Only a full class name with a static deserialize(Map) is accepted, while Bukkit's
            // ConfigurationSerialization also resolves registered aliases and tries valueOf(Map)
            // and a Map constructor.
            Class<?> cls = Class.forName(type.toString(), true, YamlConfiguration.class.getClassLoader());
            if (!ConfigurationSerializable.class.isAssignableFrom(cls)) {
                throw new InvalidConfigurationException("Not a ConfigurationSerializable: " + type);
            }
            Method deserialize = cls.getMethod("deserialize", Map.class);
            return deserialize.invoke(null, out);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new InvalidConfigurationException("Could not deserialize object of type " + type, e);
        }
    }

    /** Sections become maps and serializable objects become maps with a "==" marker, ready for SnakeYAML. */
    private static Object toPlain(Object value) {
        if (value instanceof MemorySection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                out.put(key, toPlain(section.get(key)));
            }
            return out;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", serializable.getClass().getName());
            for (Map.Entry<String, Object> e : serializable.serialize().entrySet()) {
                out.put(e.getKey(), toPlain(e.getValue()));
            }
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put(e.getKey(), toPlain(e.getValue()));
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) {
                out.add(toPlain(o));
            }
            return out;
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        return value;
    }
}
