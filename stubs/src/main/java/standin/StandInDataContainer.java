// Stand-in server: the PersistentDataContainer of items and entities (values kept by "namespace:key").
package standin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInDataContainer implements PersistentDataContainer, Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) {
            throw new IllegalArgumentException("The provided value cannot be null");
        }
        // Stores the value cast to the primitive class without calling the type's toPrimitive, so
        // unlike Bukkit only types whose primitive and complex classes match work here.
        values.put(key.toString(), type.getPrimitiveType().cast(value));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key.toString()));
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        // Casts without calling the type's fromPrimitive, unlike Bukkit, so a type whose complex
        // class differs from its primitive one throws ClassCastException here.
        return type.getComplexType().cast(value);
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    public synchronized StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** SNBT-like text per value, as Bukkit writes PublicBukkitValues: 1b, 5L, "text". */
    public synchronized Map<String, String> toMap() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof String s
                ? "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                : v instanceof Byte ? v + "b" : v instanceof Long ? v + "L" : String.valueOf(v)));
        return out;
    }

    public static StandInDataContainer fromMap(Map<?, ?> map) {
        StandInDataContainer data = new StandInDataContainer();
        map.forEach((k, v) -> {
            String s = String.valueOf(v);
            Object value;
            if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) {
                value = s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            } else if (s.endsWith("b")) {
                value = Byte.parseByte(s.substring(0, s.length() - 1));
            } else if (s.endsWith("L")) {
                value = Long.parseLong(s.substring(0, s.length() - 1));
            } else {
                value = Integer.parseInt(s);
            }
            data.values.put(String.valueOf(k), value);
        });
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInDataContainer o && snapshot().equals(o.snapshot());
    }

    private synchronized Map<String, Object> snapshot() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }
}
