/*
 * Parses /delivery arguments and routes each subcommand to a handler that checks the sender,
 * coerces the arguments and then calls MissionManager or opens one of the GUIs. With no arguments,
 * a player gets the available-missions menu at its first page. Accept takes a full mission UUID or
 * a prefix of one, and tab completion offers 8-character prefixes that the same resolver accepts
 * back. History and leaderboard receive their data as futures and move back onto the main server
 * thread through the scheduler before opening an inventory. Every branch of onCommand returns
 * true, so Bukkit never prints the command's usage text.
 */
package com.telmerio.commands;

import com.telmerio.DeliverySystemPlugin;
import com.telmerio.gui.ActiveMissionGUI;
import com.telmerio.gui.AvailableMissionsGUI;
import com.telmerio.gui.HistoryGUI;
import com.telmerio.gui.LeaderboardGUI;
import com.telmerio.gui.StatsGUI;
import com.telmerio.manager.LevelManager;
import com.telmerio.manager.MissionManager;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.PlayerCourierData;
import com.telmerio.util.MessageUtil;
import com.telmerio.util.MessagesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Command router for /delivery. Handles help and argument coercion while
 * delegating logic to MissionManager and GUIs. All output flows through
 * MessageUtil/MessagesManager.
 */
public final class DeliveryCommand implements CommandExecutor, TabCompleter {

    /**
     * Completion candidates for the first argument, in display order. Reload is offered here
     * regardless of the sender's permission; the check happens only in handleReload.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "accept", "cancel", "info", "history", "stats", "leaderboard", "reload", "help");

    private final Plugin plugin;
    private final MissionManager missionManager;
    private final MessagesManager messages;
    private final LevelManager levelManager;
    private final AvailableMissionsGUI availableMissionsGUI;
    private final ActiveMissionGUI activeMissionGUI;
    private final StatsGUI statsGUI;
    private final HistoryGUI historyGUI;
    private final LeaderboardGUI leaderboardGUI;

    public DeliveryCommand(Plugin plugin,
                           MissionManager missionManager,
                           MessagesManager messages,
                           LevelManager levelManager,
                           AvailableMissionsGUI availableMissionsGUI,
                           ActiveMissionGUI activeMissionGUI,
                           StatsGUI statsGUI,
                           HistoryGUI historyGUI,
                           LeaderboardGUI leaderboardGUI) {
        this.plugin = plugin;
        this.missionManager = missionManager;
        this.messages = messages;
        this.levelManager = levelManager;
        this.availableMissionsGUI = availableMissionsGUI;
        this.activeMissionGUI = activeMissionGUI;
        this.statsGUI = statsGUI;
        this.historyGUI = historyGUI;
        this.leaderboardGUI = leaderboardGUI;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /delivery opens the mission menu at page 0 with the manager's current available
        // missions.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                availableMissionsGUI.open(player, missionManager.getAvailableMissions(), 0);
            } else {
                messages.send(sender, "general.player-only");
            }
            return true;
        }

        // Subcommands match case-insensitively, so "ACCEPT" routes like "accept". Anything
        // unlisted gets the unknown-command message.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "accept" -> handleAccept(sender, args);
            case "cancel" -> handleCancel(sender);
            case "info" -> handleInfo(sender);
            case "history" -> handleHistory(sender, args);
            case "stats" -> handleStats(sender, args);
            case "leaderboard" -> handleLeaderboard(sender);
            case "reload" -> handleReload(sender);
            case "help" -> sendHelp(sender);
            default -> messages.send(sender, "general.unknown-command");
        }
        return true;
    }

    /**
     * Accept needs a player sender and an id argument. The id goes through resolveMissionId, and
     * the AcceptResult from the manager picks which message key is sent.
     */
    private void handleAccept(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "general.invalid-args", Map.of("usage", "/delivery accept <id>"));
            return;
        }
        UUID missionId;
        try {
            missionId = resolveMissionId(args[1]);
        } catch (IllegalArgumentException ex) {
            messages.send(sender, "general.invalid-args", Map.of("usage", "/delivery accept <id>"));
            return;
        }
        // A null id means the text was neither a UUID nor a prefix of any available mission's id.
        // It is reported with the same key as a NOT_FOUND result.
        if (missionId == null) {
            messages.send(sender, "mission.no-missions-available");
            return;
        }
        MissionManager.AcceptResult result = missionManager.acceptMission(player, missionId);
        switch (result) {
            case SUCCESS -> {
                // The mission is read back after acceptance to fill the type and destination
                // placeholders. "?" covers the case where no active mission is returned.
                DeliveryMission mission = missionManager.getActiveMission(player.getUniqueId());
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("type", mission != null ? mission.getType().name() : "?");
                placeholders.put("destination", mission != null ? mission.getDestination().toString() : "?");
                messages.send(player, "mission.accepted", placeholders);
            }
            case ALREADY_ACTIVE -> messages.send(player, "mission.already-active");
            case ON_COOLDOWN -> {
                PlayerCourierData data = missionManager.getPlayerData(player.getUniqueId());
                messages.send(player, "mission.cooldown-active",
                        Map.of("seconds", String.valueOf(data.getCooldownRemainingSeconds())));
            }
            case NO_PERMISSION -> messages.send(player, "general.no-permission");
            case NOT_FOUND -> messages.send(player, "mission.no-missions-available");
        }
    }

    /**
     * Accepts a full UUID or a prefix of an available mission's id, such as
     * the 8-char short id offered by tab completion.
     */
    private UUID resolveMissionId(String raw) {
        // A parse failure is not an error here: it falls through to prefix matching against the
        // current available missions. The input is lower-cased because UUID.toString yields
        // lower-case hex. The first mission in iteration order whose id starts with the text is
        // returned, so with several matches the first one is taken; null means none matched.
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException fullUuidFailed) {
            for (DeliveryMission mission : missionManager.getAvailableMissions()) {
                if (mission.getMissionId().toString().startsWith(raw.toLowerCase())) {
                    return mission.getMissionId();
                }
            }
            return null;
        }
    }

    private void handleCancel(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        // The boolean from cancelMission selects between the cancelled message and the
        // no-active-mission message.
        boolean cancelled = missionManager.cancelMission(player);
        messages.send(player, cancelled ? "mission.cancelled" : "mission.no-active");
    }

    private void handleInfo(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        // A null mission is passed on as is; ActiveMissionGUI builds its own empty view for it.
        DeliveryMission mission = missionManager.getActiveMission(player.getUniqueId());
        activeMissionGUI.open(player, mission);
    }

    private void handleStats(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        // With a name argument, the sender views that player's stats. The target must be online
        // under exactly that name, because the lookup uses Bukkit.getPlayerExact.
        if (args.length >= 2) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                MessageUtil.send(sender, "&cGiocatore non online (necessario per stats in tempo reale).");
                return;
            }
            statsGUI.open(player, missionManager.getPlayerData(target.getUniqueId()));
            return;
        }
        statsGUI.open(player, missionManager.getPlayerData(player.getUniqueId()));
    }

    private void handleHistory(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        int page = 0;
        if (args.length >= 2) {
            try {
                // The argument is 1-based for users and converted to a 0-based page. For example,
                // "3" gives page 2 and offset 90, while "0", negatives or non-numbers all end on
                // page 0.
                page = Math.max(0, Integer.parseInt(args[1]) - 1);
            } catch (NumberFormatException ignored) {
            }
        }
        int limit = 45;
        int offset = page * limit;
        // The lambda below needs an effectively final copy of the page, which is reassigned above.
        int finalPage = page;
        // The history arrives as a future; whatever thread completes it, runTask moves the GUI
        // open onto the main server thread, where Bukkit inventory calls belong.
        missionManager.getHistory(player.getUniqueId(), limit, offset)
                .thenAccept(entries -> Bukkit.getScheduler().runTask(plugin, () ->
                        historyGUI.open(player, entries, finalPage)));
    }

    private void handleLeaderboard(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        missionManager.getLeaderboard().thenAccept(list -> {
            // At most the first 45 leaderboard entries reach the GUI. The list is trimmed before
            // scheduling, so the main-thread task only opens the inventory.
            List<PlayerCourierData> top = list.stream().limit(45).collect(Collectors.toList());
            Bukkit.getScheduler().runTask(plugin, () -> leaderboardGUI.open(player, top));
        });
    }

    private void handleReload(CommandSender sender) {
        // The permission check lives here rather than in onCommand, so no other subcommand checks
        // a permission at this level.
        if (!sender.hasPermission("deliverysystem.admin.reload")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        try {
            // reloadAll runs only when the plugin instance is a DeliverySystemPlugin, yet the
            // success message is sent in either case. If an exception is thrown, its message is
            // shown instead.
            if (plugin instanceof DeliverySystemPlugin dsp) {
                dsp.reloadAll();
            }
            messages.send(sender, "general.reload-success");
        } catch (Exception ex) {
            MessageUtil.send(sender, "&cErrore durante il reload: " + ex.getMessage());
        }
    }

    /**
     * Lines are sent one message each. The reload line appears only to senders holding the same
     * permission that handleReload checks.
     */
    private void sendHelp(CommandSender sender) {
        List<String> lines = new ArrayList<>();
        lines.add("&b&l=== DeliverySystem ===");
        lines.add("&e/delivery &7- Apri il menu delle missioni disponibili");
        lines.add("&e/delivery accept <id> &7- Accetta una missione");
        lines.add("&e/delivery cancel &7- Annulla la missione attiva");
        lines.add("&e/delivery info &7- Mostra la missione attiva");
        lines.add("&e/delivery history [pagina] &7- Cronologia delle tue consegne");
        lines.add("&e/delivery stats &7- Le tue statistiche di corriere");
        lines.add("&e/delivery leaderboard &7- Classifica dei migliori corrieri");
        if (sender.hasPermission("deliverysystem.admin.reload")) {
            lines.add("&e/delivery reload &7- Ricarica la configurazione");
        }
        for (String line : lines) {
            MessageUtil.send(sender, line);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument filters subcommands by lower-cased prefix, so an empty argument lists
        // them all.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("accept")) {
            String prefix = args[1].toLowerCase();
            List<String> ids = new ArrayList<>();
            for (DeliveryMission mission : missionManager.getAvailableMissions()) {
                // Each suggestion is the first 8 characters of the mission UUID, its first hex
                // group, which resolveMissionId accepts back as a prefix.
                String shortId = mission.getMissionId().toString().substring(0, 8);
                if (shortId.startsWith(prefix)) {
                    ids.add(shortId);
                }
            }
            return ids;
        }
        // Any other argument position, or a second argument after another subcommand, gets no
        // suggestions.
        return List.of();
    }
}
