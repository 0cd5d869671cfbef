/*
 * Finds the one controller whose network boundary covers an endpoint. It walks breadth-first from
 * the endpoint's six neighbours through cables, connectors and cable cells, and falls back to
 * device links when no controller is found.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.CableCellEntity;
import com.pelredex.omnicontrol.CableRoutes;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniConnectorEntity;
import com.pelredex.omnicontrol.graph.DeviceLinks;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public final class EndpointControllers {
    private EndpointControllers(){}
    public static Optional<BlockPos> unique(ServerLevel level,BlockPos endpoint){
        HashSet<BlockPos> seen=new HashSet<>(),owners=new HashSet<>();ArrayDeque<BlockPos> queue=new ArrayDeque<>();
        for(Direction side:Direction.values())queue.add(endpoint.relative(side));
        while(!queue.isEmpty()&&seen.size()<4096){BlockPos pos=queue.removeFirst();if(!seen.add(pos)||!level.hasChunkAt(pos))continue;
            // Only a controller whose network has no errors counts as an owner.
            if(level.getBlockEntity(pos) instanceof ControllerEntity c&&c.network().errors.isEmpty()&&c.network().boundary.contains(endpoint))owners.add(pos);
            if(CableRoutes.isCable(level.getBlockState(pos))||level.getBlockEntity(pos) instanceof OmniConnectorEntity||level.getBlockEntity(pos) instanceof CableCellEntity)
                for(Direction side:Direction.values()){BlockPos next=pos.relative(side);if(!CableRoutes.conduit(level,pos)||!CableRoutes.conduit(level,next)||CableRoutes.connects(level,pos,next))queue.add(next);}
        }
        if(owners.size()==1)return Optional.of(owners.iterator().next());
        // Two or more owners is ambiguous, so nothing is returned and device links are not
        // consulted.
        if(!owners.isEmpty())return Optional.empty();
        return DeviceLinks.get(level).owner(level,endpoint);
    }
}
