/*
 * Value object for a reward's money, vanilla experience, courier experience and items. The item
 * list is copied on the way in and on the way out, so callers cannot change the stored list,
 * although the ItemStack objects themselves are shared.
 */
package com.telmerio.model;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Ricompensa assegnata al completamento di una consegna: denaro, esperienza
 * base, eventuali oggetti.
 */
public final class DeliveryReward {
    private final double money;
    private final int vanillaExperience;
    private final int courierExperience;
    private final List<ItemStack> items;

    public DeliveryReward(double money, int vanillaExperience, int courierExperience, List<ItemStack> items) {
        this.money = money;
        this.vanillaExperience = vanillaExperience;
        this.courierExperience = courierExperience;
        // A null list becomes an empty one, so getItems never returns null.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    public double getMoney() {
        return money;
    }

    public int getVanillaExperience() {
        return vanillaExperience;
    }

    public int getCourierExperience() {
        return courierExperience;
    }

    public List<ItemStack> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * Money 150, vanilla 23 and courier 45 scaled by 0.5 give 75.0, round(11.5) = 12, and
     * round(22.5) = 23. A negative factor clamps every value to 0, and items are never scaled.
     */
    public DeliveryReward scaled(double factor) {
        return new DeliveryReward(
                Math.max(0, money * factor),
                Math.max(0, (int) Math.round(vanillaExperience * factor)),
                Math.max(0, (int) Math.round(courierExperience * factor)),
                items
        );
    }
}
