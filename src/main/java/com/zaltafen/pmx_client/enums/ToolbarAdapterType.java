package com.zaltafen.pmx_client.enums;

/**
 * Which list the reader toolbar shows; stored by name.
 */
public enum ToolbarAdapterType {
    PAGE
}
