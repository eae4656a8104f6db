// Stand-in server: a boss bar, printed to each player on it when they are added and on each progress change.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;

    StandInBossBar(StandInServer server, String title) {
        this.server = server;
        this.title = title;
    }

    @Override
    public synchronized String getTitle() {
        return title;
    }

    @Override
    public synchronized void setTitle(String title) {
        // The new title is only stored: nothing is printed until progress changes or a player is
        // added, while Bukkit sends the new title to the bar's players at once.
        this.title = title;
    }

    @Override
    public synchronized double getProgress() {
        return progress;
    }

    @Override
    public synchronized void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
        players.forEach(this::show);
    }

    @Override
    public synchronized void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    @Override
    public synchronized void removePlayer(Player player) {
        if (players.remove(player)) {
            server.print("[" + player.getName() + "] boss bar removed");
        }
    }

    @Override
    public synchronized void removeAll() {
        for (Player p : new ArrayList<>(players)) {
            removePlayer(p);
        }
    }

    @Override
    public synchronized List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    private void show(Player player) {
        server.print("[" + player.getName() + "] boss bar: " + title + " " + Math.round(progress * 100) + "%");
    }
}
