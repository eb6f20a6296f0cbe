package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no hotzone view exists for a widget id.
 */
public class HotzoneViewNotFoundException extends Exception {

    public HotzoneViewNotFoundException(long widgetId) {
        super("No hotzone view found for widget with id: " + widgetId);
    }
}
