package com.telmerio.model;

/**
 * Lifecycle states of a delivery mission; DeliveryMission starts every mission as AVAILABLE.
 */
public enum MissionStatus {
    AVAILABLE,
    ACTIVE,
    COMPLETED,
    CANCELLED,
    EXPIRED,
    FAILED
}
