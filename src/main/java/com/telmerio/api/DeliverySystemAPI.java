package com.telmerio.api;

import com.telmerio.manager.MissionManager;
import com.telmerio.model.DeliveryDifficulty;
import com.telmerio.model.DeliveryMission;
import com.telmerio.model.MissionType;
import com.telmerio.model.PlayerCourierData;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * API pubblica del plugin DeliverySystem.
 *
 * <p>Puo' essere ottenuta da qualsiasi plugin esterno cosi:
 * <pre>{@code
 * DeliverySystemAPI api = Bukkit.getServicesManager()
 *     .load(DeliverySystemAPI.class);
 * }</pre>
 */
public interface DeliverySystemAPI {

    /**
     * Crea una nuova missione con NPC mittente e destinatario specifici.
     * @return la missione creata o null
     */
    DeliveryMission createDelivery(String senderNpcId, String receiverNpcId,
                                   MissionType type,
                                   DeliveryDifficulty difficulty);

    /** Genera una missione casuale. */
    DeliveryMission generateRandomDelivery();

    /** Restituisce una missione per id (disponibile o attiva). */
    DeliveryMission getDelivery(UUID missionId);

    /** Missioni attualmente disponibili (non accettate da nessuno). */
    Collection<DeliveryMission> getAvailableDeliveries();

    /** Missione attiva del giocatore, o null se non ne ha una. */
    DeliveryMission getActiveDelivery(UUID playerId);

    /**
     * Assegna una missione disponibile ad un giocatore.
     * @return risultato dell'assegnazione
     */
    MissionManager.AcceptResult assignDelivery(Player player, UUID missionId);

    /**
     * Forza il completamento della missione attiva del giocatore.
     * @return esito del completamento
     */
    MissionManager.CompleteResult forceCompleteActiveDelivery(Player player);

    /** Cancella la missione attiva di un giocatore. */
    boolean cancelActiveDelivery(Player player);

    /** Dati corrieri dalla cache in memoria. Puo' essere null se non caricati. */
    PlayerCourierData getCourierData(UUID playerId);

    /** Carica i dati del corriere in modo asincrono dal DB. */
    CompletableFuture<PlayerCourierData> fetchCourierData(UUID playerId);

    /** Classifica dei corrieri. */
    CompletableFuture<List<PlayerCourierData>> getLeaderboard();
}
