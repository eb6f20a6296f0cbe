package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the covers grid has been scrolled back to its top.
 */
public class AdapterViewSrolledAtTopEvent {
}
