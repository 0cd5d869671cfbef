/*
 * Standalone settings screen for a processor's local node, built from a server-sent NodeView with
 * editable label and ordered-forms fields. receive either refreshes an open screen for the same
 * block position, rebuilding its widgets from the new view, or opens a new one. Save sends both
 * fields as JSON under "node_save" and Refresh sends "node_open"; the fields, save button and
 * their enabled state all follow the view's editable flag. The game keeps running while it is
 * open.
 */
package com.pelredex.omnicontrol.material.client;

import com.pelredex.omnicontrol.client.NodeWorksTheme;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.material.MachineNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProcessorNodeScreen extends Screen {
  private final BlockPos pos;
  private MachineNet.NodeView view;
  private EditBox label;
  private EditBox forms;

  /**
   * Private, so screens are only created through receive.
   */
  private ProcessorNodeScreen(MachineNet.NodeState state) {
    super(Component.literal("Material Processor — Local Nodes"));
    pos = state.pos();
    view = Program.JSON.fromJson(state.json(), MachineNet.NodeView.class);
  }

  public static void receive(MachineNet.NodeState state) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.screen instanceof ProcessorNodeScreen screen && screen.pos.equals(state.pos())) {
      screen.view = Program.JSON.fromJson(state.json(), MachineNet.NodeView.class);
      // Widgets are cleared first because init adds them again; without this each refresh would
      // stack duplicates. Any unsaved text in the fields is replaced by the view's values.
      screen.clearWidgets();
      screen.init();
    } else minecraft.setScreen(new ProcessorNodeScreen(state));
  }

  private void send(String action, String value) {
    // Values over 512 characters are not sent; only the status text is replaced locally, keeping
    // the other view fields.
    if (value.length() > 512) {
      view = new MachineNet.NodeView(view.identity(), "Settings too long; shorten the label or forms", view.label(), view.forms(), view.available(), view.editable());
      return;
    }
    PacketDistributor.sendToServer(new MachineNet.Action(pos, action, value), new CustomPacketPayload[0]);
  }

  @Override protected void init() {
    // Layout is centred: a 420-px wide block starting 210 px left of centre.
    int x = width / 2 - 210;
    int y = height / 2 - 112;
    label = new EditBox(font, x + 208, y + 50, 195, 18, Component.literal("Device label"));
    label.setMaxLength(128);
    label.setValue(view.label());
    label.setEditable(view.editable());
    addRenderableWidget(label);
    forms = new EditBox(font, x + 208, y + 95, 195, 18, Component.literal("Ordered material forms"));
    forms.setMaxLength(256);
    forms.setValue(view.forms());
    forms.setEditable(view.editable());
    addRenderableWidget(forms);
    Button save = NodeWorksTheme.button(
        "Save node settings",
        x + 208,
        y + 138,
        195,
        () -> send("node_save", Program.JSON.toJson(new MachineNet.NodeSettings(label.getValue(), forms.getValue()))));
    save.active = view.editable();
    addRenderableWidget(save);
    addRenderableWidget(NodeWorksTheme.button("Refresh / Controller", x + 208, y + 165, 195, () -> send("node_open", "")));
    addRenderableWidget(NodeWorksTheme.button("Done", x + 208, y + 192, 195, this::onClose));
  }

  @Override public void render(GuiGraphics g, int mx, int my, float partial) {
    int x = width / 2 - 210;
    int y = height / 2 - 112;
    // Dark backdrop for the whole layout, 8 px wider than the content on every side.
    g.fill(x - 8, y - 8, x + 428, y + 222, 0xee141619);
    g.drawString(font, "LOCAL NODES / MATERIAL PROCESSOR", x, y, 0xffef8a24, false);
    g.fill(x, y + 36, x + 188, y + 139, 0xffc64c4c);
    g.fill(x + 2, y + 38, x + 186, y + 137, 0xff242629);
    g.drawString(font, "Material Processor", x + 9, y + 45, 0xffeeeeee, false);
    g.drawString(font, "Apply Policy  >", x + 8, y + 77, 0xffc9d0d4, false);
    g.drawString(font, ">  Then", x + 120, y + 109, 0xffc9d0d4, false);
    g.drawString(font, "INACTIVE — no runtime", x + 8, y + 124, 0xffff7777, false);
    g.drawString(font, "Device label", x + 208, y + 37, 0xffcccccc, false);
    g.drawString(font, "Ordered material forms", x + 208, y + 81, 0xffcccccc, false);
    g.drawWordWrap(font, Component.literal(view.status()), x, y + 153, 192, 0xffff7777);
    g.drawWordWrap(
        font,
        Component.literal("Connect to a valid Controller to automate. Manual machine use remains available."),
        x,
        y + 181,
        192,
        0xffbbbbbb);
    // Available forms are joined with commas and clipped to the field width.
    g.drawString(font, font.plainSubstrByWidth(String.join(", ", view.available()), 195), x + 208, y + 117, 0xff999999, false);

    // Widgets are drawn after the custom background so they sit on top of it.
    for (Renderable widget : renderables) {
      widget.render(g, mx, my, partial);
    }
  }

  @Override public boolean isPauseScreen() {
    return false;
  }
}
