/*
 * Client screen for a material processor's menu. It shows the server-sent view of input stock, a
 * scrollable 3x3 grid of conversion choices and a PROCESS button, with the security UI and side
 * panels drawn past the right edge of the main image. The server pushes state through receive,
 * which replaces the view only when both block position and container id match, then rebuilds the
 * buttons. Selecting and processing send requests tagged with the view's revision. Every 20 ticks
 * the screen re-requests security and panel data and rebuilds the grid. Input handlers ask the
 * security UI first and swallow most input while it is modal or the screen is not editable.
 */
package com.pelredex.omnicontrol.material.client;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.client.NodeWorksTheme;
import com.pelredex.omnicontrol.client.OmniMachineChrome;
import com.pelredex.omnicontrol.client.OmniSidePanels;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.material.FeedstockItems;
import com.pelredex.omnicontrol.material.MachineNet;
import com.pelredex.omnicontrol.material.ProcessorMenu;
import com.pelredex.omnicontrol.network.Net;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class MachineScreen extends AbstractContainerScreen<ProcessorMenu> {
  private final SecurityAccessUi security;

  private final OmniSidePanels panels;

  /**
   * Latest state from the server, null until the first matching state arrives; the button rebuild,
   * maxRow and most label drawing skip their work while it is null.
   */
  private ProcessorMenu.View view;

  /**
   * Counts container ticks so containerTick can refresh once every 20.
   */
  private int ticks;

  /**
   * Index of the first visible row of choices, three per row; rebuildButtons clamps it to
   * 0..maxRow.
   */
  private int rowOffset;

  public MachineScreen(ProcessorMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    // The image is wider than a default container; init shifts it left to leave room for the side
    // panels.
    imageWidth = 320;
    imageHeight = 268;
    security = new SecurityAccessUi(menu.pos);
    panels = new OmniSidePanels(
        security,
        () -> PacketDistributor.sendToServer(new Net.Action(menu.pos, "panel_nodes", ""), new CustomPacketPayload[0]),
        color -> PacketDistributor.sendToServer(
            new Net.Action(menu.pos, "endpoint_change", Program.JSON.toJson(new Net.EndpointChange("color", color))), new CustomPacketPayload[0]),
        () -> "Material Processor | Exact material batches");
    // Security is opened through the side panels rather than on its own.
    security.openIn(panels::openSecurity);

    // Panel data is requested once on open; containerTick repeats the request every 20 ticks.
    PacketDistributor.sendToServer(new Net.Action(menu.pos, "panel_request", ""), new CustomPacketPayload[0]);
  }

  public BlockPos position() {
    return menu.pos;
  }

  public void acceptPanel(Net.PanelView panel) {
    panels.colors(panel.colors());
    panels.networkAvailable(panel.available());
  }

  /**
   * Static so the network handler can route a state without holding the screen; states are ignored
   * unless a MachineScreen for the same block position is open.
   */
  public static void receive(MachineNet.State state) {
    Minecraft minecraft = Minecraft.getInstance();
    if (!(minecraft.screen instanceof MachineScreen screen) || !screen.menu.pos.equals(state.pos())) {
      return;
    }

    ProcessorMenu.View next = Program.JSON.fromJson(state.json(), ProcessorMenu.View.class);
    // A state carrying another container id is dropped so it cannot overwrite this menu's view.
    if (next.container() != screen.menu.containerId) {
      return;
    }
    screen.view = next;
    screen.rebuildButtons();
  }

  /**
   * Does nothing before the first view arrives; otherwise sends the container id, the revision of
   * the view the player acted on and the choice key.
   */
  private void send(String command, String key) {
    if (view == null) {
      return;
    }
    PacketDistributor.sendToServer(
        new MachineNet.Action(menu.pos, command, Program.JSON.toJson(new ProcessorMenu.Request(menu.containerId, view.revision(), key))),
        new CustomPacketPayload[0]);
  }

  @Override
  protected void init() {
    super.init();
    // Keeps the image plus 184 px for side panels inside the screen width, but never left of x=2;
    // min leaves the centred position alone if it already fits. Example: width 500 gives max(2,
    // 500-320-184) = 2, so leftPos becomes 2.
    leftPos = Math.min(leftPos, Math.max(2, width - imageWidth - 184));
    rebuildButtons();
  }

  private int maxRow() {
    // Rows beyond the three visible ones. (size+2)/3 rounds the row count up; e.g. 10 choices give
    // 12/3 = 4 rows, so maxRow is 1, while 9 choices give 0.
    return view == null ? 0 : Math.max(0, (view.choices().size() + 2) / 3 - 3);
  }

  private ItemStack icon(ProcessorMenu.Choice choice) {
    // An empty material means the choice names a plain item id. Otherwise the icon is one dust or
    // fiber (as the choice's item) of that material.
    return choice.material().isEmpty()
        ? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(choice.item())))
        : FeedstockItems.create(ResourceLocation.parse(choice.material()),
            choice.item().equals(BuiltInRegistries.ITEM.getKey(OmniControl.PIXEL_FIBER.get()).toString()) ? FeedstockItems.FIBER : FeedstockItems.DUST, 1);
  }

  /**
   * A 24x24 tile for one choice; clicking sends "select" with its key. The tooltip is built once
   * from the view current at construction, so it only updates when rebuildButtons makes new
   * buttons.
   */
  private final class ChoiceButton extends Button {
    private final ProcessorMenu.Choice choice;

    ChoiceButton(int x, int y, ProcessorMenu.Choice choice) {
      super(x, y, 24, 24, Component.literal(choice.label()), button -> send("select", choice.key()), DEFAULT_NARRATION);
      this.choice = choice;
      // Stock is judged by comparing the available count with what this choice consumes; the
      // view's problem text is appended only to the selected choice's tooltip.
      String stock = view.count() >= choice.consumed()
          ? "Input available"
          : "Requires " + choice.consumed() + " input items (have " + view.count() + ")";
      if (choice.key().equals(view.selected()) && !view.problem().isEmpty()) {
        stock += "\n" + view.problem();
      }
      setTooltip(Tooltip.create(Component.literal(choice.label() + "\nConsume " + choice.consumed() + " " + view.input()
          + "\nProduce " + choice.produced() + "\n" + stock + "\nClick to select")));
    }

    @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
      // Selection is read from the current view at draw time, not from when the button was made.
      boolean selected = view != null && choice.key().equals(view.selected());
      // Edge colour: selected first, then hovered or focused, then plain.
      int edge = selected ? 0xfff29b38 : isHoveredOrFocused() ? 0xffffb85f : 0xff525559;
      g.fill(getX(), getY(), getX() + 24, getY() + 24, edge);
      g.fill(getX() + 1, getY() + 1, getX() + 23, getY() + 23, selected ? 0xff54371d : 0xff111315);
      g.renderItem(icon(choice), getX() + 4, getY() + 4);
    }
  }

  private void rebuildButtons() {
    clearWidgets();
    if (view == null) {
      return;
    }
    // Re-clamped here because a new view may hold fewer choices than the last scroll position
    // allowed.
    rowOffset = Math.clamp(rowOffset, 0, maxRow());
    for (int i = 0; i < 9; i++) {
      // Choice shown in grid cell i; e.g. rowOffset 1 and i = 4 gives choice 7.
      int index = rowOffset * 3 + i;
      if (index >= view.choices().size()) {
        break;
      }
      // Cells step 28 px: column i % 3, row i / 3, matching the frames drawn in renderBg.
      ChoiceButton button = new ChoiceButton(leftPos + 172 + i % 3 * 28, topPos + 46 + i / 3 * 28, view.choices().get(index));
      // Choices can only be clicked while the security UI allows editing.
      button.active = security.editable();
      addRenderableWidget(button);
    }
    // maxRow is above 0 only with more than nine choices, so the scroll buttons appear only then.
    if (maxRow() > 0) {
      Button up = NodeWorksTheme.button("^", leftPos + 270, topPos + 106, 20, () -> {
        rowOffset--;
        rebuildButtons();
      });
      // Each arrow is disabled at its end of the range.
      up.active = rowOffset > 0;
      addRenderableWidget(up);
      Button down = NodeWorksTheme.button("v", leftPos + 292, topPos + 106, 20, () -> {
        rowOffset++;
        rebuildButtons();
      });
      down.active = rowOffset < maxRow();
      addRenderableWidget(down);
    }
    // PROCESS sends the selected key and is enabled only when the view reports no problem and
    // editing is allowed.
    Button process = NodeWorksTheme.button("PROCESS", leftPos + 172, topPos + 148, 80, () -> send("process", view.selected()));
    process.active = view.problem().isEmpty() && security.editable();
    addRenderableWidget(process);
  }

  @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
    // An open security modal swallows the wheel.
    if (security.modal()) {
      return true;
    }
    // Scrolling counts only over the grid area and moves one row per event whatever the wheel
    // delta, down for negative values.
    if (maxRow() > 0 && x >= leftPos + 166 && x < leftPos + 266 && y >= topPos + 40 && y < topPos + 145) {
      rowOffset = Math.clamp(rowOffset + (vertical < 0 ? 1 : vertical > 0 ? -1 : 0), 0, maxRow());
      rebuildButtons();
      return true;
    }
    return super.mouseScrolled(x, y, horizontal, vertical);
  }

  @Override protected void renderBg(GuiGraphics g, float dt, int mx, int my) {
    int x = leftPos;
    int y = topPos;
    OmniMachineChrome.background(g, x, y, imageWidth, imageHeight);
    // Thin vertical divider between the input column and the choice grid.
    g.fill(x + 145, y + 29, x + 146, y + 169, 0xff25282e);
    for (Slot slot : menu.slots) {
      // The first three slots get 24x24 frames; all others use the standard slot look.
      if (slot.index < 3) {
        int sx = x + slot.x - 4;
        int sy = y + slot.y - 4;
        g.fill(sx, sy, sx + 24, sy + 24, 0xff525559);
        g.fill(sx + 1, sy + 1, sx + 23, sy + 23, 0xff111315);
      } else {
        OmniMachineChrome.slot(g, x + slot.x, y + slot.y);
      }
    }
    // Nine empty frames are drawn behind the grid so unused cells still show.
    for (int i = 0; i < 9; i++) {
      int gx = x + 172 + i % 3 * 28;
      int gy = y + 46 + i / 3 * 28;
      g.fill(gx, gy, gx + 24, gy + 24, 0xff50565e);
      g.fill(gx + 1, gy + 1, gx + 23, gy + 23, 0xff111315);
    }
    if (maxRow() > 0) {
      int trackY = y + 46;
      int trackHeight = 80;
      g.fill(x + 260, trackY, x + 264, trackY + trackHeight, 0xff111315);
      // Thumb length is the share of the three visible rows in all rows, at least 10 px. Example:
      // maxRow 3 means 6 rows, so the thumb is 80*3/6 = 40 and rowOffset 1 puts it (80-40)*1/3 =
      // 13 px down.
      int thumb = Math.max(10, trackHeight * 3 / (maxRow() + 3));
      int offset = (trackHeight - thumb) * rowOffset / maxRow();
      g.fill(x + 260, trackY + offset, x + 264, trackY + offset + thumb, 0xfff29b38);
    }
  }

  // The first three slots are drawn as 24x24 frames, so their hover area is widened to match.
  @Override protected boolean isHovering(int x, int y, int w, int h, double mx, double my) {
    // Only 16x16 slot tests are widened, and only for a slot among the first three whose position
    // matches; the area runs from 4 px before to 20 px after the slot origin.
    if (w == 16 && h == 16) {
      for (int i = 0; i < 3; i++) {
        Slot slot = menu.slots.get(i);
        if (slot.x == x && slot.y == y) {
          return mx >= leftPos + x - 4
              && mx < leftPos + x + 20
              && my >= topPos + y - 4
              && my < topPos + y + 20;
        }
      }
    }
    return super.isHovering(x, y, w, h, mx, my);
  }

  @Override protected void renderSlotHighlight(GuiGraphics g, Slot slot, int mx, int my, float partial) {
    // Slots from index 3 on keep the default highlight.
    if (slot.index >= 3) {
      super.renderSlotHighlight(g, slot, mx, my, partial);
      return;
    }
    if (!slot.isHighlightable()) {
      return;
    }
    // Outlines the 24x24 frame with four 1-px edges, using slot coordinates without
    // leftPos/topPos, like the default highlight.
    int x = slot.x - 4;
    int y = slot.y - 4;
    int c = 0xffffb85f;
    g.fill(x, y, x + 24, y + 1, c);
    g.fill(x, y + 23, x + 24, y + 24, c);
    g.fill(x, y + 1, x + 1, y + 23, c);
    g.fill(x + 23, y + 1, x + 24, y + 23, c);
  }

  @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
    g.drawString(font, "MATERIAL PROCESSOR", 10, 7, 0xfff29b38, false);
    if (view != null) {
      // Server status text is clipped to 138 px so it fits beside the title.
      g.drawString(font, font.plainSubstrByWidth(view.status(), 138), 172, 7, 0xffb2b8c0, false);
    }
    g.drawString(font, "INPUT", 12, 31, 0xfff29b38, false);
    g.drawString(font, "OUTPUT", 274, 31, 0xffb2b8c0, false);
    g.drawString(font, "CONVERT TO", 150, 31, 0xfff29b38, false);
    g.drawString(font, "INVENTORY", 77, 173, 0xffb2b8c0, false);
    if (view == null) {
      g.drawString(font, "Reading inventory...", 12, 110, 0xffb2b8c0, false);
      return;
    }
    g.drawString(font, font.plainSubstrByWidth(view.input(), 126), 12, 48, 0xfff2f3f5, false);
    g.drawString(font, "Available: " + view.count(), 12, 103, 0xffb2b8c0, false);
    // Hovering this line shows the queued-items tooltip drawn in render.
    if (view.queued() > 0) {
      g.drawString(font, "Queued: " + view.queued() + " (hover)", 12, 88, 0xfff29b38, false);
    }
    // The selected choice is found by key; no match leaves the consume and produce lines out.
    ProcessorMenu.Choice choice = view.choices().stream().filter(c -> c.key().equals(view.selected())).findFirst().orElse(null);
    if (choice != null) {
      g.drawString(font, "Consume " + choice.consumed() + "  >  Produce " + choice.produced(), 12, 117, 0xfff2f3f5, false);
      g.drawString(font, font.plainSubstrByWidth(choice.label(), 126), 12, 129, 0xfff29b38, false);
    }
    if (!view.problem().isEmpty()) {
      g.drawString(font, font.plainSubstrByWidth(view.problem(), 158), 150, 174, 0xffb2b8c0, false);
    }
    // Range of visible choices when they overflow the grid; e.g. rowOffset 1 with 14 choices reads
    // "4-12 / 14".
    if (view.choices().size() > 9) {
      g.drawString(
          font,
          rowOffset * 3 + 1 + "-" + Math.min(view.choices().size(), rowOffset * 3 + 9) + " / " + view.choices().size(),
          172,
          134,
          0xffb2b8c0,
          false);
    }
  }

  @Override public void render(GuiGraphics g, int mx, int my, float dt) {
    // Applied to the child widgets every frame, before they are drawn.
    security.maskControls(children());

    super.render(g, mx, my, dt);

    renderTooltip(g, mx, my);
    // This hover area covers the "Queued" label drawn at y 88.
    if (view != null && view.queued() > 0 && mx >= leftPos + 12 && mx < leftPos + 140 && my >= topPos + 84 && my < topPos + 99) {
      g.renderTooltip(
          font,
          List.of(
              Component.literal("Old input inventory preserved"),
              Component.literal("Remove or process the shown stack."),
              Component.literal("Queued items appear here automatically.")),
          Optional.empty(),
          mx,
          my);
    }

    // Security and panels are placed at the image's right edge each frame; mouseClicked places
    // them again so hit tests use the same layout.
    security.position(leftPos + imageWidth, topPos);
    security.render(g, mx, my);
    panels.position(leftPos + imageWidth, topPos, width);
    panels.render(g, mx, my);
  }

  @Override public boolean mouseClicked(double x, double y, int button) {
    security.position(leftPos + imageWidth, topPos);
    panels.position(leftPos + imageWidth, topPos, width);
    // Clicks go to security, then panels; when editing is not allowed, any remaining click is
    // swallowed before reaching the slots.
    return security.click(x, y, button) || panels.click(x, y, button) || !security.editable() || super.mouseClicked(x, y, button);
  }

  @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
    return security.modal() || !security.editable() || super.mouseDragged(x, y, b, dx, dy);
  }

  @Override public boolean mouseReleased(double x, double y, int b) {
    return security.modal() || !security.editable() || super.mouseReleased(x, y, b);
  }

  @Override public boolean charTyped(char c, int mods) {
    return security.modal() || !security.editable() || super.charTyped(c, mods);
  }

  @Override public boolean keyPressed(int key, int scan, int mods) {
    // The security UI gets first claim on every key.
    if (security.key(key)) {
      return true;
    }
    if (!security.editable()) {
      // Escape still closes a read-only screen even though all other keys are swallowed.
      if (key == GLFW.GLFW_KEY_ESCAPE) {
        onClose();
      }
      return true;
    }
    return super.keyPressed(key, scan, mods);
  }

  @Override protected void containerTick() {
    super.containerTick();
    // Once every 20 ticks, security and panel data are re-requested and the buttons rebuilt, which
    // also refreshes tooltips and editable state.
    if (++ticks % 20 == 0) {
      security.request();
      PacketDistributor.sendToServer(new Net.Action(menu.pos, "panel_request", ""), new CustomPacketPayload[0]);
      rebuildButtons();
    }
  }
}
