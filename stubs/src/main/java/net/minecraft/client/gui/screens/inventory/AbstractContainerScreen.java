// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (host type): only what OmniControl calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * A screen over a container menu. Clicks that no widget takes go to the slot under the mouse through
 * the game mode (PICKUP, or QUICK_MOVE with shift held); the inventory key closes it like Escape.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        // A fixed English literal in this stub, while Minecraft takes this title from the player
        // inventory's translated display name.
        this.playerInventoryTitle = Component.literal("Inventory");
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    protected abstract void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        guiGraphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    /** Background and widgets, then the slots' items, the hovered slot's highlight and the labels. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate((float) leftPos, (float) topPos, 0f);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            // Draws the item alone, while Minecraft's container screen also draws its stack count
            // and durability bar.
            guiGraphics.renderItem(slot.getItem(), slot.x, slot.y);
            if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                hoveredSlot = slot;
                if (slot.isHighlightable()) renderSlotHighlight(guiGraphics, slot, mouseX, mouseY, partialTick);
            }
        }
        renderLabels(guiGraphics, mouseX, mouseY);
        guiGraphics.renderItem(menu.getCarried(), mouseX - leftPos - 8, mouseY - topPos - 8);
        guiGraphics.pose().popPose();
    }

    protected void renderSlotHighlight(GuiGraphics guiGraphics, Slot slot, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x80FFFFFF);
    }

    /** The hovered slot's item tooltip, when nothing is carried. */
    protected void renderTooltip(GuiGraphics guiGraphics, int x, int y) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem())
            guiGraphics.renderTooltip(font, getTooltipFromContainerItem(hoveredSlot.getItem()), Optional.empty(), x, y);
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        // Always an empty context and the normal flag in this stub, while Minecraft uses the
        // current level and the advanced flag when advanced tooltips are on.
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, TooltipFlag.NORMAL);
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        mouseX -= leftPos;
        mouseY -= topPos;
        return mouseX >= x - 1 && mouseX < x + width + 1 && mouseY >= y - 1 && mouseY < y + height + 1;
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots)
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) return slot;
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        Slot slot = findSlot(mouseX, mouseY);
        // Clicks off every slot do nothing in this stub, while Minecraft's container screen throws
        // the carried stack on clicks outside the window and also handles middle-click,
        // double-click and drag-splitting.
        if (slot == null || (button != 0 && button != 1)) return false;
        slotClicked(slot, slot.index, button, hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        return true;
    }

    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) slotId = slot.index;
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, mouseButton, type, minecraft.player);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        // Fixed to E in this stub, while Minecraft uses the player's inventory key binding and
        // also handles hotbar number keys and the drop key.
        if (keyCode == GLFW.GLFW_KEY_E) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (minecraft.player == null) return;
        if (minecraft.player.isAlive() && !minecraft.player.isRemoved()) containerTick();
        else minecraft.player.closeContainer();
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
