/*
 * Runs the /deliveryadmin command. The sender must first hold the base admin permission; the first
 * argument, in any case, then picks a handler, and each handler checks its own narrower permission
 * before validating arguments. The handlers call NPCManager or MissionManager and report back
 * through MessagesManager keys or raw colour-coded text. Tab completion suggests subcommands, NPC
 * roles, NPC ids, online player names, mission types and difficulties, depending on which argument
 * is being typed.
 */
package com.telmerio.commands;

import com.telmerio.DeliverySystemPlugin;
import com.telmerio.manager.MissionManager;
import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.DeliveryNPCData;
import com.telmerio.model.MissionType;
import com.telmerio.npc.NPCManager;
import com.telmerio.util.MessageUtil;
import com.telmerio.util.MessagesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Comandi admin {@code /deliveryadmin}.
 */
public final class DeliveryAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Only tab completion uses this list; onCommand's switch spells the subcommands out
     * separately, so a new subcommand must be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of("create", "remove", "give", "reload", "debug");

    private final Plugin plugin;
    private final MissionManager missionManager;
    private final NPCManager npcManager;
    private final MessagesManager messages;

    public DeliveryAdminCommand(Plugin plugin, MissionManager missionManager,
                                NPCManager npcManager, MessagesManager messages) {
        this.plugin = plugin;
        this.missionManager = missionManager;
        this.npcManager = npcManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Gate for every subcommand. Each handler then needs its own node as well, so creating an
        // NPC requires both deliverysystem.admin and deliverysystem.admin.create. Every path
        // returns true, so Bukkit never falls back to the plugin.yml usage text.
        if (!sender.hasPermission("deliverysystem.admin")) {
            messages.send(sender, "general.no-permission");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Lower-casing makes "CREATE" and "create" equivalent; an unknown word shows the help text
        // instead of an error.
        switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(sender, args);
            case "remove" -> handleRemove(sender, args);
            case "give" -> handleGive(sender, args);
            case "reload" -> handleReload(sender);
            case "debug" -> handleDebug(sender);
            default -> sendHelp(sender);
        }
        return true;
    }

    private void handleCreate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("deliverysystem.admin.create")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // The NPC is placed at the sender's current location, so this subcommand needs a player
        // and rejects the console.
        if (!(sender instanceof Player p)) {
            messages.send(sender, "general.player-only");
            return;
        }
        // /deliveryadmin create sender <id> [display name]
        if (args.length < 3) {
            messages.send(sender, "admin.npc-create-usage");
            return;
        }
        // Accepts the English or Italian role word in any case, so "Mittente" maps to SENDER and
        // "destinatario" to RECEIVER.
        String roleStr = args[1].toLowerCase();
        DeliveryNPCData.Role role;
        if (roleStr.equals("sender") || roleStr.equals("mittente")) {
            role = DeliveryNPCData.Role.SENDER;
        } else if (roleStr.equals("receiver") || roleStr.equals("destinatario")) {
            role = DeliveryNPCData.Role.RECEIVER;
        } else {
            messages.send(sender, "admin.npc-create-usage");
            return;
        }
        String id = args[2];
        if (npcManager.getById(id) != null) {
            messages.send(sender, "npc.already-exists");
            return;
        }
        // Every argument after the id becomes the display name, joined by spaces: "create sender
        // post Old Post Office" gives id "post" and name "Old Post Office". With no extra words,
        // the id itself is the name.
        String display = args.length > 3
                ? String.join(" ", Arrays.copyOfRange(args, 3, args.length))
                : id;
        DeliveryNPCData created = npcManager.createNpc(id, display, role, p.getLocation());
        messages.send(sender, "npc.created",
                Map.of("name", created.getDisplayName(), "type", role.name()));
    }

    private void handleRemove(CommandSender sender, String[] args) {
        if (!sender.hasPermission("deliverysystem.admin.remove")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "admin.npc-remove-usage");
            return;
        }
        String id = args[1];
        // A false result from removeNpc sends the not-found message; on success, the message shows
        // the id the admin typed.
        boolean removed = npcManager.removeNpc(id);
        if (removed) {
            messages.send(sender, "npc.removed", Map.of("name", id));
        } else {
            messages.send(sender, "npc.not-found");
        }
    }

    private void handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("deliverysystem.admin.give")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (args.length < 3) {
            messages.send(sender, "admin.give-usage");
            return;
        }
        // Requires the full name of a player who is online; a partial name is not matched here,
        // although tab completion offers prefixes.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            MessageUtil.send(sender, "&cGiocatore non trovato o non online.");
            return;
        }
        MissionType type = MissionType.fromString(args[2]);
        // The difficulty is NORMAL when no fourth argument is given.
        DeliveryDifficulty diff = args.length >= 4
                ? DeliveryDifficulty.fromString(args[3])
                : DeliveryDifficulty.NORMAL;
        // Trova primi SENDER e RECEIVER validi. In assenza, abort.
        Map<String, DeliveryNPCData> senderNpcs = npcManager.getAllByRole(DeliveryNPCData.Role.SENDER);
        Map<String, DeliveryNPCData> receiverNpcs = npcManager.getAllByRole(DeliveryNPCData.Role.RECEIVER);
        if (senderNpcs.isEmpty() || receiverNpcs.isEmpty()) {
            MessageUtil.send(sender, "&cServono almeno un NPC mittente e uno destinatario per creare una missione.");
            return;
        }
        // Takes whichever entry each map yields first when iterated, so the admin cannot choose
        // the sender or receiver NPC for the mission.
        DeliveryNPCData s = senderNpcs.values().iterator().next();
        DeliveryNPCData r = receiverNpcs.values().iterator().next();
        // The mission is created before it is assigned. If the assignment below fails, nothing
        // here removes it, so it stays available for the player to take from /delivery.
        DeliveryMission mission = missionManager.createManualMission(s.getId(), r.getId(), type, diff);
        if (mission == null) {
            MessageUtil.send(sender, "&cImpossibile creare la missione.");
            return;
        }
        // Assegna la missione appena creata al giocatore target
        MissionManager.AcceptResult res = missionManager.acceptMission(target, mission.getMissionId());
        if (res != MissionManager.AcceptResult.SUCCESS) {
            // Shows the first eight characters of the UUID's string form as a short reference,
            // together with the non-success AcceptResult.
            MessageUtil.send(sender, "&eMissione creata (id " + mission.getMissionId().toString()
                    .substring(0, 8) + ") ma non assegnata automaticamente: " + res
                    + ". Il giocatore può accettarla da /delivery.");
            return;
        }
        messages.send(sender, "admin.give-success",
                Map.of("type", type.name(), "player", target.getName()));
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("deliverysystem.admin.reload")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // The reload only runs when the plugin is a DeliverySystemPlugin, yet the success message
        // below is sent either way.
        if (plugin instanceof DeliverySystemPlugin dsp) {
            dsp.reloadAll();
        }
        messages.send(sender, "general.reload-success");
    }

    private void handleDebug(CommandSender sender) {
        if (!sender.hasPermission("deliverysystem.admin.debug")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // Flips the in-memory debug flag without saving the file, so a later reloadAll, which
        // calls reloadConfig, brings back the value on disk.
        boolean newState = !plugin.getConfig().getBoolean("debug", false);
        plugin.getConfig().set("debug", newState);
        messages.send(sender, "admin.debug-toggled", Map.of("state", String.valueOf(newState)));
        // The counts are printed after the toggle, giving a quick snapshot of available missions,
        // registered NPCs and the storage type.
        MessageUtil.send(sender, "&7Missioni disponibili: &f" + missionManager.getAvailableMissions().size());
        MessageUtil.send(sender, "&7NPC registrati: &f" + npcManager.getAll().size());
        MessageUtil.send(sender, "&7Storage: &f" + (plugin instanceof DeliverySystemPlugin dsp
                ? dsp.getStorageManager().getType() : "?"));
    }

    private void sendHelp(CommandSender sender) {
        List<String> lines = List.of(
                "&b&l=== DeliverySystem Admin ===",
                "&e/deliveryadmin create <sender|receiver> <id> [nome] &7- Crea un NPC alla tua posizione",
                "&e/deliveryadmin remove <id> &7- Rimuove un NPC",
                "&e/deliveryadmin give <player> <tipo> [difficoltà] &7- Assegna una missione ad un giocatore",
                "&e/deliveryadmin reload &7- Ricarica la configurazione",
                "&e/deliveryadmin debug &7- Mostra informazioni diagnostiche"
        );
        for (String l : lines) MessageUtil.send(sender, l);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String p = args[0].toLowerCase();
            // SUBCOMMANDS are all lowercase, so lower-casing the typed prefix makes this match
            // case-insensitive.
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(p)).collect(Collectors.toList());
        }
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "create" -> {
                    // Only the English role words are suggested, although the Italian ones are
                    // also accepted.
                    return filterStartsWith(List.of("sender", "receiver"), args[1]);
                }
                case "remove" -> {
                    // Unlike the other branches, NPC ids are matched case-sensitively against the
                    // typed text.
                    return npcManager.getAll().stream().map(DeliveryNPCData::getId)
                            .filter(id -> id.startsWith(args[1])).collect(Collectors.toList());
                }
                case "give" -> {
                    return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                            .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                }
                default -> {
                }
            }
        }
        // For give, the third argument completes mission type names and the fourth difficulty
        // names; create's id and name arguments get no suggestions.
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            return filterStartsWith(Arrays.stream(MissionType.values()).map(Enum::name)
                    .collect(Collectors.toList()), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("give")) {
            return filterStartsWith(Arrays.stream(DeliveryDifficulty.values())
                    .map(Enum::name).collect(Collectors.toList()), args[3]);
        }
        return List.of();
    }

    /**
     * Matches the prefix case-insensitively but returns the options in their own casing, so "no"
     * matches "NORMAL". An empty prefix keeps every option.
     */
    private List<String> filterStartsWith(List<String> options, String prefix) {
        String lower = prefix.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String s : options) {
            if (s.toLowerCase().startsWith(lower)) result.add(s);
        }
        return result;
    }
}
