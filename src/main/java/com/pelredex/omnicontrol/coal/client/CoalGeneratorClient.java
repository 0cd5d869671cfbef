/*
 * Registers the coal generator's client-side pieces on the mod event bus, on the client only: its
 * menu type is bound to CoalGeneratorScreen, and its block entity type gets a
 * MachineAppearanceRenderer.
 */
package com.pelredex.omnicontrol.coal.client;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.client.MachineAppearanceRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid="omnicontrol", value=Dist.CLIENT, bus=EventBusSubscriber.Bus.MOD)
public final class CoalGeneratorClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(OmniControl.COAL_GENERATOR_MENU.get(), (menu, inventory, title) -> new CoalGeneratorScreen(menu, inventory, title));
    }
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer factory ignores the context and passes only the mod id string to the
        // renderer constructor.
        event.registerBlockEntityRenderer(OmniControl.COAL_GENERATOR_ENTITY.get(), context -> new MachineAppearanceRenderer<>("omnicontrol"));
    }
}
