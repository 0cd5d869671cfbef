// Stand-in for Minecraft's net.minecraft.client.Minecraft (host type): only what OmniControl calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client: its player, level, open screen and crosshair target, set by the host. Nothing is drawn;
 * tick() and renderFrame() run what the game runs each tick and frame.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final Font font = new Font();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    /** Host: GLFW key codes currently held (Screen.hasShiftDown etc. read it). */
    public final Set<Integer> heldKeys = new HashSet<>();
    private final Window window = new Window(960, 540);
    private final Camera mainCamera = new Camera();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /** Closes the old screen (removed) and opens the new one sized to the window. */
    public void setScreen(Screen guiScreen) {
        if (screen != null && guiScreen != screen) screen.removed();
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.added();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: ClientTickEvent.Pre, the open screen's tick, the level's clock and block entity tickers, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null) {
            level.tick(() -> true);
            level.tickBlockEntities();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Host: one frame. The level stages are posted (when there is a level), then RenderGuiEvent.Post
     * for the HUD, then the open screen renders; returns the GuiGraphics holding the text drawn
     * (the world's text first).
     */
    public GuiGraphics renderFrame(int mouseX, int mouseY, float partialTick) {
        renderBuffers.bufferSource().drawnText.clear();
        if (level != null) {
            for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[]{RenderLevelStageEvent.Stage.AFTER_SKY,
                    RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                    RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    RenderLevelStageEvent.Stage.AFTER_LEVEL})
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), mainCamera));
            renderBuffers.bufferSource().endBatch();
        }
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        graphics.drawnText.addAll(renderBuffers.bufferSource().drawnText); // text drawn in the world (labels on blocks)
        if (player != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        if (screen != null) screen.render(graphics, mouseX, mouseY, partialTick);
        graphics.flush();
        return graphics;
    }

    /** Host: the camera the level stages are drawn from. */
    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }
}
