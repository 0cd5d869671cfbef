/*
 * Client setup and input for the survey feature. The outer class listens on the mod bus and binds
 * the station menu to its screen and the station block entity to its renderer. The nested Input
 * class listens on the game bus for scroll-wheel events. It sends a Cycle packet to the server and
 * cancels the event.
 */
package com.pelredex.omnicontrol.survey.client;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.network.ToolMode;
import com.pelredex.omnicontrol.survey.LocatorNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "omnicontrol", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SurveyClient {

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // Opening the station menu type on the client builds a SurveyStationScreen.
        event.register(OmniControl.STATION_MENU.get(),
                (menu, inventory, title) -> new SurveyStationScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer context is ignored; each call builds a new SurveyStationRenderer.
        event.registerBlockEntityRenderer(OmniControl.STATION_ENTITY.get(),
                context -> new SurveyStationRenderer());
    }

    /**
     * Mouse-wheel cycling while an Omni Tool in survey mode is held and no
     * screen is open: exactly one of SHIFT or CONTROL must be held.
     * The event is consumed so slot selection never also fires.
     */
    @EventBusSubscriber(modid = "omnicontrol", value = Dist.CLIENT)
    public static final class Input {
        @SubscribeEvent
        public static void wheel(InputEvent.MouseScrollingEvent event) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.screen != null) {
                return;
            }
            ItemStack main = mc.player.getMainHandItem();
            ItemStack off = mc.player.getOffhandItem();
            // Either hand counts, so a survey-mode tool in the offhand enables cycling even when
            // the main hand holds something else.
            boolean survey = (main.is(OmniControl.OMNI_TOOL.get())
                    && ToolMode.read(main) == ToolMode.SURVEY)
                    || (off.is(OmniControl.OMNI_TOOL.get())
                    && ToolMode.read(off) == ToolMode.SURVEY);
            if (!survey) {
                return;
            }
            boolean shift = Screen.hasShiftDown();
            boolean ctrl = Screen.hasControlDown();
            // A zero vertical delta, such as a purely horizontal scroll, also passes through
            // unchanged.
            if (shift == ctrl || event.getScrollDeltaY() == 0) {
                return; // none or both held → vanilla hotbar behaviour
            }
            // The flag is true when CONTROL is held and false when SHIFT is held; scrolling up
            // (positive delta) sends +1, and scrolling down sends -1.
            PacketDistributor.sendToServer(
                    new LocatorNet.Cycle(ctrl, event.getScrollDeltaY() > 0 ? 1 : -1));
            event.setCanceled(true);
        }
    }
}
