/*
 * Turns a mission's type and difficulty into a DeliveryReward and later pays it out.
 * calculateBaseReward reads base amounts and multipliers from config; difficulty values fall back
 * to DeliveryDifficulty's defaults. It also rolls random item rewards from a configured pool.
 * grantReward deposits money through EconomyManager, gives vanilla experience and items to the
 * player, and adds the money to PlayerCourierData. It then returns whatever
 * LevelManager.applyExperience returns for the courier experience.
 */
package com.telmerio.manager;

import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryReward;
import com.telmerio.model.MissionType;
import com.telmerio.model.PlayerCourierData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Calcola e distribuisce le ricompense per le consegne: denaro, esperienza
 * vanilla, esperienza da fattorino e - se presente - una ricompensa fatta di
 * oggetti.
 */
public final class RewardManager {
    private final Plugin plugin;
    private final EconomyManager economyManager;
    private final LevelManager levelManager;

    public RewardManager(Plugin plugin, EconomyManager economyManager, LevelManager levelManager) {
        this.plugin = plugin;
        this.economyManager = economyManager;
        this.levelManager = levelManager;
    }

    /**
     * Calcola la ricompensa di base di una missione in base a difficoltà,
     * tipo, e moltiplicatori della config.
     */
    public DeliveryReward calculateBaseReward(MissionType type,
                                              DeliveryDifficulty difficulty) {
        double baseMoney = plugin.getConfig().getDouble("rewards.base-money", 100.0);
        int baseVanillaExp = plugin.getConfig().getInt("rewards.base-experience-vanilla", 15);
        int baseCourierExp = plugin.getConfig().getInt("rewards.base-experience-courier", 25);

        // Moltiplicatore per tipo missione
        double typeMultiplier = plugin.getConfig().getDouble(
                "missions.types." + type.name() + ".reward-multiplier", 1.0);
        // Moltiplicatore per difficoltà
        double difficultyMultiplier = plugin.getConfig().getDouble(
                "missions.difficulty." + difficulty.name() + ".reward-multiplier",
                difficulty.getDefaultRewardMultiplier());
        int difficultyExp = plugin.getConfig().getInt(
                "missions.difficulty." + difficulty.name() + ".exp-reward",
                difficulty.getDefaultExpReward());

        // Money and vanilla experience scale with both multipliers, while courier experience
        // scales with the type multiplier only. For example, NORMAL type 1.0 with NORMAL
        // difficulty 1.5 gives money 150.0, vanilla round(22.5) = 23, and courier (25 + 20) * 1.0
        // = 45.
        double totalMultiplier = typeMultiplier * difficultyMultiplier;
        double money = baseMoney * totalMultiplier;
        int vanillaExp = (int) Math.round(baseVanillaExp * totalMultiplier);
        int courierExp = (int) Math.round((baseCourierExp + difficultyExp) * typeMultiplier);

        // Items are rolled afresh on every call, so two calls for the same type and difficulty can
        // return different item lists.
        List<ItemStack> items = rollItemRewards();

        return new DeliveryReward(money, vanillaExp, courierExp, items);
    }

    /**
     * Estrae (in modo probabilistico) le eventuali ricompense fisiche (oggetti)
     * configurate nel config.
     */
    private List<ItemStack> rollItemRewards() {
        List<ItemStack> result = new ArrayList<>();
        if (!plugin.getConfig().getBoolean("rewards.item-rewards.enabled", true)) {
            return result;
        }
        // getList returns null when the path is absent, which yields an empty list just like a
        // disabled pool.
        List<?> pool = plugin.getConfig().getList("rewards.item-rewards.pool");
        if (pool == null) {
            return result;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (Object raw : pool) {
            // YAML list entries usually load as Maps rather than sections; both forms are accepted
            // and anything else is skipped.
            if (!(raw instanceof ConfigurationSection)
                    && !(raw instanceof Map)) {
                continue;
            }
            ConfigurationSection section;
            if (raw instanceof ConfigurationSection) {
                section = (ConfigurationSection) raw;
            } else {
                section = asSection(raw);
            }
            if (section == null) {
                continue;
            }
            double chance = section.getDouble("chance", 0.0);
            // nextDouble is in [0, 1) and a missing chance defaults to 0.0. A chance of 0.25
            // passes when the roll is at most 0.25, a chance of 1.0 or more always passes, and 0.0
            // passes only on a roll of exactly 0.0.
            if (random.nextDouble() > chance) {
                continue;
            }
            String materialName = section.getString("material", "PAPER");
            Material material = Material.matchMaterial(materialName);
            if (material == null) {
                continue;
            }
            int min = section.getInt("min-amount", 1);
            // max is raised to min when configured lower or left missing. With min 2 and max 5,
            // nextInt(4) gives 0 to 3, so the amount is 2 to 5. With min equal to max, the amount
            // is exactly min.
            int max = Math.max(min, section.getInt("max-amount", min));
            int amount = min + (max > min ? random.nextInt(max - min + 1) : 0);
            result.add(new ItemStack(material, amount));
        }
        return result;
    }

    private ConfigurationSection asSection(Object raw) {
        // This branch repeats the caller's own ConfigurationSection check, so from rollItemRewards
        // only the Map path is reached.
        if (raw instanceof ConfigurationSection) {
            return (ConfigurationSection) raw;
        }
        if (raw instanceof Map) {
            MemoryConfiguration temp =
                    new MemoryConfiguration();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) raw).entrySet()) {
                // Each key is cast to String, so a map with a non-String key throws
                // ClassCastException out of the roll.
                temp.set((String) entry.getKey(), entry.getValue());
            }
            return temp;
        }
        return null;
    }

    /**
     * Applica la ricompensa al giocatore: aggiunge esperienza vanilla, denaro
     * e gli oggetti, poi applica l'esperienza da fattorino ai suoi dati.
     */
    public int grantReward(Player player, DeliveryReward reward, PlayerCourierData data) {
        // Denaro
        if (reward.getMoney() > 0) {
            // Only a positive amount is deposited, but the amount is still added to the player's
            // earnings below whatever its sign.
            economyManager.deposit(player, reward.getMoney());
        }
        // Esperienza vanilla
        if (reward.getVanillaExperience() > 0) {
            player.giveExp(reward.getVanillaExperience());
        }
        // Oggetti
        for (ItemStack item : reward.getItems()) {
            // What addItem cannot fit, even with an empty slot, is dropped at the player's feet.
            if (player.getInventory().firstEmpty() == -1) {
                // With no empty slot, the whole stack is dropped at the player's location, without
                // trying to merge it into existing partial stacks.
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            } else {
                player.getInventory().addItem(item).values()
                        .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            }
        }
        data.addMoneyEarned(reward.getMoney());
        // Courier experience is applied last, after items and earnings, and the level manager's
        // result is passed straight back to the caller.
        return levelManager.applyExperience(data, reward.getCourierExperience());
    }
}
