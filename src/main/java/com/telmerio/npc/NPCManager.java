package com.telmerio.npc;

import com.telmerio.model.DeliveryNPCData;
import com.telmerio.model.SimpleLocation;
import com.telmerio.storage.StorageManager;
import com.telmerio.util.MessageUtil;
import com.telmerio.util.PDCKeys;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Gestisce il ciclo di vita degli NPC di consegna: spawn, despawn, persistenza e
 * relazione con i loro dati PDC. Utilizza entità vanilla (tipo da configurazione,
 * Villager di default) con PersistentDataContainer marcatori per identificarli.
 */
public final class NPCManager {

    private final Plugin plugin;
    private final StorageManager storageManager;
    private final PDCKeys keys;

    /** Cache in-memory id -> dati NPC. */
    private final Map<String, DeliveryNPCData> npcsById = new ConcurrentHashMap<>();
    /** Indice entity UUID -> id NPC per lookup veloci. */
    private final Map<UUID, String> npcIdByEntity = new ConcurrentHashMap<>();

    public NPCManager(Plugin plugin, StorageManager storageManager, PDCKeys keys) {
        this.plugin = plugin;
        this.storageManager = storageManager;
        this.keys = keys;
    }

    /** Carica gli NPC dallo storage e li spawna nei mondi. */
    public void loadAndSpawnAll() {
        // The provider loads asynchronously; spawning entities and touching the world must happen
        // on the main thread, hence the hop through runTask.
        storageManager.getProvider().loadAllNPCs().thenAccept(list -> {
            // Spawna sul thread principale.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                for (DeliveryNPCData data : list) {
                    npcsById.put(data.getId(), data);
                    spawnEntity(data);
                }
                plugin.getLogger().info("Caricati " + list.size() + " NPC di consegna.");
            });
        });
    }

    /** Crea un nuovo NPC, lo spawna e lo salva. */
    public DeliveryNPCData createNpc(String id, String displayName, DeliveryNPCData.Role role, Location location) {
        SimpleLocation simpleLoc = SimpleLocation.fromBukkit(location);
        DeliveryNPCData data = new DeliveryNPCData(id, displayName, role, simpleLoc, null);
        // Caching before spawning lets getByEntity resolve the new entity as soon as it exists.
        npcsById.put(id, data);
        spawnEntity(data);
        storageManager.getProvider().saveNPC(data);
        return data;
    }

    /** Rimuove un NPC (despawna, elimina dalla cache e dallo storage). */
    public boolean removeNpc(String id) {
        // Removing from the cache first means a second call with the same id returns false and
        // does not delete again.
        DeliveryNPCData data = npcsById.remove(id);
        if (data == null) return false;
        UUID entityId = data.getEntityUuid();
        if (entityId != null) {
            npcIdByEntity.remove(entityId);
            Entity e = plugin.getServer().getEntity(entityId);
            if (e != null) e.remove();
        }
        storageManager.getProvider().deleteNPC(id);
        return true;
    }

    /** Spawna l'entità per un NPC e aggiorna il dato. Operazione sul thread principale. */
    private void spawnEntity(DeliveryNPCData data) {
        Location loc = data.getLocation().toBukkit();
        // If the world is not loaded, no entity is made and the saved UUID is left unchanged.
        if (loc == null || loc.getWorld() == null) {
            plugin.getLogger().warning("Impossibile spawnare l'NPC " + data.getId() + ": mondo non caricato.");
            return;
        }
        String entityTypeName = plugin.getConfig().getString("npc.entity-type", "VILLAGER");
        EntityType entityType;
        try {
            // toUpperCase lets "villager" match VILLAGER; any unknown name falls back to Villager
            // instead of failing the spawn.
            entityType = EntityType.valueOf(entityTypeName.toUpperCase());
            // A type that is not a living entity cannot be set up as an NPC either.
            if (!entityType.isAlive()) entityType = EntityType.VILLAGER;
        } catch (IllegalArgumentException ex) {
            // Tipo non valido in configurazione: si ripiega sul Villager.
            entityType = EntityType.VILLAGER;
        }
        // The entity spawned for this NPC before (one that outlived a shutdown) is removed when the
        // server can still find it, so a new spawn does not leave a duplicate behind.
        if (data.getEntityUuid() != null) {
            Entity old = plugin.getServer().getEntity(data.getEntityUuid());
            if (old != null) old.remove();
        }
        LivingEntity entity = (LivingEntity) loc.getWorld().spawnEntity(loc, entityType);
        entity.setInvulnerable(plugin.getConfig().getBoolean("npc.invulnerable", true));
        entity.setSilent(plugin.getConfig().getBoolean("npc.silent", false));
        // Persistent and not removed when far away, so the server keeps the entity through chunk
        // unloads and player distance.
        entity.setPersistent(true);
        entity.setRemoveWhenFarAway(false);
        // Nessun AI movimento: l'NPC resta fermo nella posizione.
        if (plugin.getConfig().getBoolean("npc.ai-disabled", true)) {
            entity.setAI(false);
        }
        entity.setCustomName(MessageUtil.color(
                "&b" + data.getDisplayName() + (data.getRole() == DeliveryNPCData.Role.SENDER
                        ? " &7[Mittente]" : " &7[Destinatario]")));
        entity.setCustomNameVisible(true);
        // Villager type and profession apply only when the configured type is actually a Villager;
        // other living types keep their defaults.
        if (entity instanceof Villager villager) {
            villager.setVillagerType(Villager.Type.PLAINS);
            // Professione visiva per riconoscimento.
            villager.setProfession(data.getRole() == DeliveryNPCData.Role.SENDER
                    ? Villager.Profession.CARTOGRAPHER : Villager.Profession.LIBRARIAN);
        }

        // Marca l'entità con PDC.
        entity.getPersistentDataContainer().set(keys.npcMarker, PersistentDataType.BYTE, (byte) 1);
        entity.getPersistentDataContainer().set(keys.npcId, PersistentDataType.STRING, data.getId());
        entity.getPersistentDataContainer().set(keys.npcRole, PersistentDataType.STRING,
                data.getRole().name());

        // The fresh UUID replaces the earlier one and is saved, so storage always points at the
        // latest spawned entity.
        data.setEntityUuid(entity.getUniqueId());
        npcIdByEntity.put(entity.getUniqueId(), data.getId());
        storageManager.getProvider().saveNPC(data);
    }

    public DeliveryNPCData getById(String id) {
        return npcsById.get(id);
    }

    public DeliveryNPCData getByEntity(Entity entity) {
        if (entity == null) return null;
        // The marker check runs before the id lookup, so unmarked entities return null quickly; a
        // marked entity whose id is no longer cached also yields null.
        if (!entity.getPersistentDataContainer().has(keys.npcMarker, PersistentDataType.BYTE))
            return null;
        String id = entity.getPersistentDataContainer().get(keys.npcId, PersistentDataType.STRING);
        if (id == null) return null;
        return npcsById.get(id);
    }

    public Collection<DeliveryNPCData> getAll() {
        // This is a live view of the concurrent map, not a copy; later additions and removals show
        // through.
        return npcsById.values();
    }

    public Map<String, DeliveryNPCData> getAllByRole(DeliveryNPCData.Role role) {
        // Returns a new map, so callers may change it without affecting the cache.
        Map<String, DeliveryNPCData> result = new HashMap<>();
        for (DeliveryNPCData d : npcsById.values()) {
            if (d.getRole() == role) result.put(d.getId(), d);
        }
        return result;
    }

    /** Despawna tutti gli NPC. */
    public void despawnAll() {
        // Only entities are removed; cache and storage are left as they are, so a later spawn can
        // restore them.
        for (DeliveryNPCData data : npcsById.values()) {
            if (data.getEntityUuid() != null) {
                Entity e = plugin.getServer().getEntity(data.getEntityUuid());
                if (e != null) e.remove();
            }
        }
    }
}
