/*
 * Finds a block entity of the given type that serves a node, searching the positions inside a
 * controller's network boundary.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.graph.Program;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class LocalDevices {
    private LocalDevices(){}

    public static <T extends BlockEntity & LocalNodeContext> T find(ServerLevel level,ControllerEntity controller,Program.Node node,Class<T> type){
        for(BlockPos potentialPos:controller.network().boundary) {
            BlockEntity potential=level.getBlockEntity(potentialPos);
            if(!type.isInstance(potential))continue;
            T device=type.cast(potential);
            LocalNodeContext.View view=device.localNodeView();
            // A device matches if its view references the node or its short position string equals
            // the node's localDevice; the first match in boundary order wins, and null means none.
            if(view!=null&&(view.references(node)||potentialPos.toShortString().equals(node.localDevice)))return device;
        }
        return null;
    }
}
