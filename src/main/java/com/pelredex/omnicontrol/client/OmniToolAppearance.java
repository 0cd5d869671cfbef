/*
 * On the client mod bus, registers block entity renderers for the cable, connector and both module
 * array entity types, and an item color handler for the omni tool. Tint indexes 8 to 11 light the
 * layer matching the stack's current tool mode; tints inside the cable color range light the
 * colors of the network the player aims at, but only for the stack held in a hand.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.ToolMode;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

@EventBusSubscriber(modid = "omnicontrol", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class OmniToolAppearance
{
    private OmniToolAppearance()
    {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerBlockEntityRenderer(OmniControl.CABLE_ENTITY.get(), context -> new CableSegmentRenderer<>());
        event.registerBlockEntityRenderer(OmniControl.CONNECTOR_ENTITY.get(), context -> new CableSegmentRenderer<>());
        // The legacy module array type gets the same appearance renderer as the current one.
        event.registerBlockEntityRenderer(OmniControl.MODULE_ARRAY_ENTITY.get(), context -> new MachineAppearanceRenderer<>("omnicontrol"));
        event.registerBlockEntityRenderer(OmniControl.LEGACY_MODULE_ARRAY_ENTITY.get(), context -> new MachineAppearanceRenderer<>("omnicontrol"));
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event)
    {
        event.register((stack, tint) ->
        {
            // The mode range is checked first, so tints 8 to 11 never reach the cable color
            // branch.
            if (tint >= 8 && tint <= 11)
            {
                var mode = switch (tint)
                {
                case 8 -> ToolMode.CONFIGURE;
                case 9 -> ToolMode.WRENCH;
                case 10 -> ToolMode.CATALOG;
                // Only tint 11 reaches this default, since the range check admits 8 to 11.
                default -> ToolMode.SURVEY;
                };
                boolean active = ToolMode.read(stack) == mode;
                return active ? 0xFFF58B20 : 0xFF343940;
            }
            if (tint < 0 || tint >= CableColor.values().length) return 0xFFFFFFFF;
            var player = Minecraft.getInstance().player;
            // Identity comparison: only the exact stack in the main or off hand shows network
            // colors; any other stack of this item shows every color layer dark gray.
            boolean held = player != null && (stack == player.getMainHandItem()
                    || stack == player.getOffhandItem());
            int mask = held ? ClientOverlay.aimedNetworkColors() : 0;
            // Bit tint of the mask picks the color, so mask 0b101 lights tints 0 and 2 and leaves
            // the rest gray.
            return (mask & 1 << tint) != 0 ? CableColor.values()[tint].rgb : 0xFF292D33;
        }, OmniControl.OMNI_TOOL.get());
    }
}
