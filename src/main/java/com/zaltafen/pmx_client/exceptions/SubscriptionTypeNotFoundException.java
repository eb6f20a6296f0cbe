package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no subscription type is stored with the given id.
 */
public class SubscriptionTypeNotFoundException extends Exception {

    public SubscriptionTypeNotFoundException(long subscriptionTypeId) {
        super("No subscription type found with id: " + subscriptionTypeId);
    }
}
