/*
 * Draws the coal generator's container screen with solid fills and text only, no texture. The
 * background reads three values from the menu by index and turns them into status text and two
 * proportional bars. Labels and tooltips follow the usual container screen flow.
 */
package com.pelredex.omnicontrol.coal.client;

import com.pelredex.omnicontrol.coal.CoalGeneratorEntity;
import com.pelredex.omnicontrol.coal.CoalGeneratorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class CoalGeneratorScreen extends AbstractContainerScreen<CoalGeneratorMenu> {
    public CoalGeneratorScreen(CoalGeneratorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 194 pixels tall, so the inventory label moves down to y 100, below the
        // energy bar that ends at y 95.
        this.imageWidth = 176;
        this.imageHeight = 194;
        this.inventoryLabelY = 100;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF16191D);
        g.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 22, 0xFF252A30);

        g.fill(this.leftPos + 70, this.topPos + 52, this.leftPos + 97, this.topPos + 79, 0xFF41464B);
        g.fill(this.leftPos + 74, this.topPos + 56, this.leftPos + 93, this.topPos + 75, 0xFF0D0F12);

        // Indices 0, 1 and 2 are used as stored energy, remaining burn and total burn, while the
        // capacity and output shown as text are fixed strings.
        int stored=this.menu.value(0), burn=this.menu.value(1), total=this.menu.value(2);
        g.drawString(this.font, "Energy: " + stored + " / 100000 FE", this.leftPos + 8, this.topPos + 28, 0xFFEEEEEE);
        g.drawString(this.font, "Output: 40 FE/t", this.leftPos + 8, this.topPos + 40, 0xFFF6A44B);

        g.fill(this.leftPos + 105, this.topPos + 61, this.leftPos + 166, this.topPos + 69, 0xFF0D0F12);
        // The bar is 61 pixels wide and scaled in long arithmetic, and it is skipped when total is
        // 0 to avoid division by zero; burn 400 of total 1600 fills 61*400/1600 = 15 pixels.
        if (total > 0) g.fill(this.leftPos + 105, this.topPos + 61, this.leftPos + 105 + (int)(61L * burn / total), this.topPos + 69, 0xFFF58B25);
        g.drawString(this.font, burn > 0 ? "Burning" : "Add fuel", this.leftPos + 105, this.topPos + 76, 0xFFC7CBD1);

        g.fill(this.leftPos + 8, this.topPos + 88, this.leftPos + 168, this.topPos + 95, 0xFF0D0F12);
        // This bar spans 160 pixels scaled by stored over CAPACITY; with a capacity of 100000,
        // 25000 stored fills 40 pixels.
        g.fill(this.leftPos + 8, this.topPos + 88, this.leftPos + 8 + (int)(160L * stored / CoalGeneratorEntity.CAPACITY), this.topPos + 95, 0xFFF58B25);

        // The loop starts at 1, so slot 0 gets no 16x16 backdrop here.
        for (int i = 1; i < this.menu.slots.size(); i++) {
            Slot slot = this.menu.slots.get(i);
            g.fill(this.leftPos + slot.x, this.topPos + slot.y, this.leftPos + slot.x + 16, this.topPos + slot.y + 16, 0xFF252A30);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // These coordinates are relative to the panel, unlike those in renderBg, and the y of 100
        // matches inventoryLabelY.
        g.drawString(this.font, this.title, 8, 7, 0xFFF6A44B);
        g.drawString(this.font, this.playerInventoryTitle, 8, 100, 0xFFC7CBD1);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }
}
