/*
 * Block-entity contract for listing and storing node group envelopes.
 */
package com.pelredex.omnicontrol.api.blueprint;

import java.util.List;

public interface NodeGroupMedia {
    List<BlueprintEnvelope> nodeGroups();
    boolean storeNodeGroup(BlueprintEnvelope envelope);
}
