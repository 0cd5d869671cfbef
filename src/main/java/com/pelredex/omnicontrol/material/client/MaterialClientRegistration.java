/*
 * Client-only mod-bus registration for the material processor: binds its menu type to
 * MachineScreen, gives its block entity a MachineAppearanceRenderer, and tints pixel dust and
 * pixel fiber items from their stack data.
 */
package com.pelredex.omnicontrol.material.client;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.material.FeedstockItems;
import com.pelredex.omnicontrol.client.MachineAppearanceRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "omnicontrol", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MaterialClientRegistration {
  @SubscribeEvent public static void screens(RegisterMenuScreensEvent e) {
    e.register(OmniControl.PROCESSOR_MENU.get(), (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
  }

  @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
    e.registerBlockEntityRenderer(OmniControl.MATERIAL_PROCESSOR_ENTITY.get(), context -> new MachineAppearanceRenderer<>("omnicontrol"));
  }

  @SubscribeEvent public static void colors(RegisterColorHandlersEvent.Item e) {
    // Only tint layer 0 takes the stack's display colour; -1 leaves every other layer untinted.
    e.register((stack, tintIndex) -> tintIndex == 0 ? FeedstockItems.displayColor(stack) : -1, OmniControl.PIXEL_DUST.get(), OmniControl.PIXEL_FIBER.get());
  }
}
