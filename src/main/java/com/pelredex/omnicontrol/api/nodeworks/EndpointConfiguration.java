/*
 * Lets an endpoint list named configuration actions and color controls, and open the screen for a
 * chosen action for a server player. By default there are no colors and no action asks for a
 * refresh.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public interface EndpointConfiguration {
    record Action(String id,String title){}
    List<Action> configurationActions();
    default List<ColorControl> configurationColors(){return List.of();}
    default boolean refreshAfterConfiguration(String action){return false;}
    void openConfiguration(ServerPlayer player,String action);
    record ColorControl(int position,int color){}
}
