// Stand-in for Paper 1.20.4's org.bukkit.enchantments.Enchantment: only the constant DeliverySystem uses
// and what the stand-in's item meta needs.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment DURABILITY = new Simple("DURABILITY", 3);

    public abstract String getName();

    public abstract int getMaxLevel();

    private static final class Simple extends Enchantment {
        private final String name;
        private final int maxLevel;

        private Simple(String name, int maxLevel) {
            this.name = name;
            this.maxLevel = maxLevel;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }
    }
}
