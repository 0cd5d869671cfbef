/*
 * Resource kinds that ports, providers and program nodes are keyed by.
 */
package com.pelredex.omnicontrol.network.resource;

public enum ResourceFamily {
    ITEM, FLUID, ENERGY, CHEMICAL, REGISTERED, SIGNAL
}
