/*
 * Holds the saved data of one delivery NPC: a string id, a display name, whether it sends or
 * receives packages, its SimpleLocation and the UUID of its spawned entity. Every field is final
 * except the entity UUID, which is the only value that setEntityUuid can change after
 * construction.
 */
package com.telmerio.model;

import java.util.UUID;

/**
 * Dati di un NPC di consegna: id, nome, ruolo, posizione e UUID dell'entita' spawnata.
 */
public final class DeliveryNPCData {

    public enum Role {
        SENDER,
        RECEIVER
    }

    private final String id;
    private final String displayName;
    private final Role role;
    private final SimpleLocation location;
    /** Null finche' l'entita' non e' stata spawnata. */
    private UUID entityUuid;

    /**
     * entityUuid may be passed as null for an NPC whose entity has not been spawned yet.
     */
    public DeliveryNPCData(String id, String displayName, Role role, SimpleLocation location, UUID entityUuid) {
        this.id = id;
        this.displayName = displayName;
        this.role = role;
        this.location = location;
        this.entityUuid = entityUuid;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Role getRole() {
        return role;
    }

    public SimpleLocation getLocation() {
        return location;
    }

    public UUID getEntityUuid() {
        return entityUuid;
    }

    public void setEntityUuid(UUID entityUuid) {
        this.entityUuid = entityUuid;
    }
}
