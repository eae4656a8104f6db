// Stand-in for Paper 1.20.4's org.bukkit.Material: the constants DeliverySystem and its config name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(64),
    ARROW(64),
    BARRIER(64),
    BREAD(64),
    BUNDLE(1),
    CLOCK(64),
    COPPER_BLOCK(64),
    DIAMOND(64),
    EMERALD(64),
    ENDER_PEARL(16),
    EXPERIENCE_BOTTLE(64),
    GLASS(64),
    GOLD_BLOCK(64),
    GOLD_INGOT(64),
    GRAY_DYE(64),
    IRON_BLOCK(64),
    LIME_DYE(64),
    MAP(64),
    ORANGE_DYE(64),
    PAPER(64),
    PLAYER_HEAD(64),
    RED_DYE(64),
    YELLOW_DYE(64);

    private final int maxStack;

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public static Material matchMaterial(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        String filtered = name;
        if (filtered.startsWith("minecraft:")) {
            filtered = filtered.substring("minecraft:".length());
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            // Only the constants listed here match, so any other real material name gives null,
            // where Paper returns that material.
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
