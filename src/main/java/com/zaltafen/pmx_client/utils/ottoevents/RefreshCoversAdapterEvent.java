package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the covers grid to reload its covers.
 */
public class RefreshCoversAdapterEvent {
}
