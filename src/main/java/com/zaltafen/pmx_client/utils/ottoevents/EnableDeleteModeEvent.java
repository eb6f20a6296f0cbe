package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a grid enters its delete mode.
 */
public class EnableDeleteModeEvent {
}
