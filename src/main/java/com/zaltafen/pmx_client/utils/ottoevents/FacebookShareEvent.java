package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks for the edition to be shared on Facebook.
 */
public class FacebookShareEvent {
}
