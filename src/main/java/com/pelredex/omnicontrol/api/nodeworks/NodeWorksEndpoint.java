/*
 * Marker interface with no methods, extended by the provider and label-group interfaces.
 */
package com.pelredex.omnicontrol.api.nodeworks;

public interface NodeWorksEndpoint {
}
