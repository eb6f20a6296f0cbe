package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a grid leaves its delete mode.
 */
public class DisableDeleteModeEvent {
}
