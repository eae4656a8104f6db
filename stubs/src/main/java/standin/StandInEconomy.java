// Stand-in server: the in-memory Vault economy it registers, as a server with Vault and an economy plug-in would.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public final class StandInEconomy implements Economy {
    private final StandInServer server;
    private final Map<UUID, Double> balances = new HashMap<>();

    StandInEconomy(StandInServer server) {
        this.server = server;
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE,
                    "Cannot deposit negative funds");
        }
        balance += amount;
        balances.put(player.getUniqueId(), balance);
        String name = player.getName() != null ? player.getName() : player.getUniqueId().toString();
        server.print(String.format(Locale.ROOT, "[economy] %s +%.2f (balance %.2f)", name, amount, balance));
        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
    }
}
