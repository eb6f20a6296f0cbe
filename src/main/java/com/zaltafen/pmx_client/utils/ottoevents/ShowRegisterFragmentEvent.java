package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the signing dialog to show the registration form.
 */
public class ShowRegisterFragmentEvent {
}
