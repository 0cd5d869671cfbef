/*
 * Sends gun actions for a block position to the server as action packets: bind with an empty
 * payload, click with the hit face, air with no face, both carrying modifier keys as JSON.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.Net;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientGunInput{
    private ClientGunInput(){}
    public static void bind(BlockPos pos){PacketDistributor.sendToServer(new Net.Action(pos,"gun_bind",""));}
    public static void click(BlockPos pos,Direction face){PacketDistributor.sendToServer(new Net.Action(pos,"gun_click",Program.JSON.toJson(new Net.GunClick(modifiers(),face))));}
    public static void air(BlockPos pos){PacketDistributor.sendToServer(new Net.Action(pos,"gun_air",Program.JSON.toJson(new Net.GunClick(modifiers(),null))));}
    /**
     * Holding two or more modifiers gives conflict; shift alone gives copy.
     */
    private static String modifiers(){boolean shift=Screen.hasShiftDown(), alt=Screen.hasAltDown(), control=Screen.hasControlDown();if((shift?1:0)+(alt?1:0)+(control?1:0)>1)return "conflict";return shift?"copy":alt?"clear_target":control?"clear_gun":"normal";}
}
