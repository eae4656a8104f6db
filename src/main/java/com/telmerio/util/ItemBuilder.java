/*
 * Builds one ItemStack through chained calls. The ItemStack and its ItemMeta are created in the
 * constructor. Name, lore, glow and the pdc methods only change the meta, while amount changes the
 * stack itself. build() copies the meta onto the stack and returns that same stack, so build must
 * come after every other call.
 */
package com.telmerio.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Costruttore a catena di ItemStack per GUI e pacchi: nome, lore, effetto luccicante e dati PDC.
 */
public final class ItemBuilder {

    private final ItemStack item;
    /**
     * Edited on its own, apart from the item. Changes reach the item only when build() calls
     * setItemMeta.
     */
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        this.meta = item.getItemMeta();
    }

    public ItemBuilder name(String name) {
        meta.setDisplayName(MessageUtil.color(name));
        return this;
    }

    public ItemBuilder lore(List<String> lines) {
        // Each line is colour-translated on its own. An empty list sets an empty lore.
        List<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(MessageUtil.color(line));
        }
        meta.setLore(colored);
        return this;
    }

    /** Effetto luccicante: un incantesimo con l'indicazione nascosta. */
    public ItemBuilder glow() {
        // Level 1, with the level restriction ignored (true). HIDE_ENCHANTS then hides the
        // enchantment line, so only the glint remains.
        meta.addEnchant(Enchantment.DURABILITY, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        return this;
    }

    public ItemBuilder amount(int amount) {
        item.setAmount(amount);
        return this;
    }

    public ItemBuilder pdcString(NamespacedKey key, String value) {
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        return this;
    }

    public ItemBuilder pdcLong(NamespacedKey key, long value) {
        meta.getPersistentDataContainer().set(key, PersistentDataType.LONG, value);
        return this;
    }

    public ItemBuilder pdcByte(NamespacedKey key, byte value) {
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, value);
        return this;
    }

    public ItemStack build() {
        // If the builder is used again after build, meta changes reach the returned stack only
        // when build is called again.
        item.setItemMeta(meta);
        return item;
    }
}
