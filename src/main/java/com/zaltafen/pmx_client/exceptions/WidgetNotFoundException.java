package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no widget is stored for an id or a widget control.
 */
public class WidgetNotFoundException extends Exception {

    public WidgetNotFoundException(long widgetId) {
        super("No widget found with id: " + widgetId);
    }

    /**
     * Free-form message, for lookups that have no widget id, such as by widget control.
     */
    public WidgetNotFoundException(String message) {
        super(message);
    }
}
