package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the covers grid has been scrolled down, away from its top.
 */
public class AdapterViewSrolledToBottomEvent {
}
