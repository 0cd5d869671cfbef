/*
 * Per-block bit masks, by face and color, that CableRoutes.refresh computes and pushes in through
 * updateRoutes.
 */
package com.pelredex.omnicontrol;

import net.minecraft.core.Direction;

public interface ConduitSegment {
    default CableJacket jacket() {return CableJacket.BLACK;}
    int physicalMask();
    int deviceMask();
    int routeMask(Direction side);
    int attachmentMask(Direction side);
    void updateRoutes(int physical, int devices, int[] routes, int[] attachments);
}
