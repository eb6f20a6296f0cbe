package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a login or registration succeeded.
 */
public class UserRequestSuccessEvent {
}
