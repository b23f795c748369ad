package com.renbevia.smartplus.presentation.components;

import android.graphics.Color;

/**
 * Colors mapped to the inner area of the loader.
 *
 * The states describe the connection to a proxy, e.g. success or failure of connecting at a particular moment.
 */
public enum NetworkIndicatorState {
    /**
     * Six-digit hex codes parse to fully opaque ARGB ints, computed once when the enum loads.
     */
    NO_PROXY_EXISTS(Color.parseColor("#6E6E6E")),
    CONNECTED_TO_PROXY(Color.parseColor("#5FB500")),
    SEARCHING_FOR_PROXY(Color.parseColor("#F6A623")),
    UNABLE_TO_CONNECT_TO_PROXY(Color.parseColor("#D0011B"));

    /**
     * The color is read when an inner paint is created or the state changes.
     */
    public int color;

    NetworkIndicatorState(int paramColor) {
        color = paramColor;
    }
}
