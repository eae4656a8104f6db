// Stand-in server: the one ItemMeta implementation (name, lore, enchantments, flags, persistent data).
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandInItemMeta implements ItemMeta, Serializable {
    private static final long serialVersionUID = 1L;

    private String displayName;
    private List<String> lore;
    private Map<String, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInDataContainer data = new StandInDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        // An empty name is kept as set, so hasDisplayName is true, whereas Bukkit treats an empty
        // name as no name.
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        // An empty list is kept, so it still counts in isEmpty and toMap, whereas Bukkit stores an
        // empty lore as no lore.
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(ench.getName(), level);
        return old == null || old != level;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** The YAML form, with Bukkit's key names. */
    public Map<String, Object> toMap() {
        // Unlike Bukkit's serialize, no meta-type entry is written, and the display name and lore
        // stay plain strings rather than JSON text components.
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) {
            out.put("display-name", displayName);
        }
        if (lore != null) {
            out.put("lore", new ArrayList<>(lore));
        }
        if (!enchants.isEmpty()) {
            out.put("enchants", new LinkedHashMap<>(enchants));
        }
        if (!flags.isEmpty()) {
            out.put("ItemFlags", flags.stream().map(Enum::name).toList());
        }
        if (!data.isEmpty()) {
            out.put("PublicBukkitValues", data.toMap());
        }
        return out;
    }

    public static StandInItemMeta fromMap(Map<?, ?> map) {
        StandInItemMeta meta = new StandInItemMeta();
        if (map.get("display-name") != null) {
            meta.displayName = map.get("display-name").toString();
        }
        if (map.get("lore") instanceof List<?> l) {
            meta.lore = new ArrayList<>(l.stream().map(String::valueOf).toList());
        }
        if (map.get("enchants") instanceof Map<?, ?> e) {
            e.forEach((k, v) -> meta.enchants.put(String.valueOf(k), ((Number) v).intValue()));
        }
        if (map.get("ItemFlags") instanceof List<?> f) {
            f.forEach(name -> meta.flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> d) {
            meta.data = StandInDataContainer.fromMap(d);
        }
        return meta;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInItemMeta o && Objects.equals(displayName, o.displayName)
                && Objects.equals(lore, o.lore) && enchants.equals(o.enchants) && flags.equals(o.flags)
                && data.equals(o.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, data);
    }

    @Override
    public String toString() {
        return "ItemMeta" + toMap();
    }
}
