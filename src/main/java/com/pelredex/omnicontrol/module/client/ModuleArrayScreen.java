/*
 * Client screen for the module array at one block position: it draws each bay's module, an
 * optional fabrication section with requirements and job progress, and sends each button press to
 * the server as an action naming a bay. The static receive entry point either refreshes an already
 * open screen for the same position or opens a new one when the state is marked initial. Layout is
 * recomputed from the screen size in init, render and mouseClicked, so panelTop and fabricator()
 * must agree across all three. A security overlay and side panels sit at the right edge and gate
 * input, and tick re-requests both every 20 ticks.
 */
package com.pelredex.omnicontrol.module.client;

import com.pelredex.omnicontrol.client.NodeWorksTheme;
import com.pelredex.omnicontrol.client.OmniPanelReceiver;
import com.pelredex.omnicontrol.client.OmniSidePanels;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.module.ModuleArrayEntity;
import com.pelredex.omnicontrol.module.ModuleArrayNet;
import com.pelredex.omnicontrol.network.Net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ModuleArrayScreen extends Screen implements OmniPanelReceiver {
    private final BlockPos pos;
    private final SecurityAccessUi security;
    private final OmniSidePanels panels;
    private ModuleArrayNet.View view;
    private int securityTicks;

    private ModuleArrayScreen(BlockPos pos, ModuleArrayNet.View view) {
        super(Component.literal("Module Array"));
        this.pos = pos;
        this.view = view;
        security = new SecurityAccessUi(pos);
        // The header supplier reads this.view each time it is called rather than capturing it, so
        // it follows later view replacements made by receive.
        panels = new OmniSidePanels(security, () -> PacketDistributor.sendToServer(new Net.Action(pos, "panel_nodes", "")), color -> PacketDistributor.sendToServer(new Net.Action(pos, "endpoint_change", Program.JSON.toJson(new Net.EndpointChange("color", color)))), () -> "Network capability rack · " + (this.view.controllerOnline() ? "Controller linked" : "Controller offline"));
        panels.onExposure(() -> PacketDistributor.sendToServer(new Net.Action(pos, "endpoint_change", Program.JSON.toJson(new Net.EndpointChange("exposure", 0)))));
        security.openIn(panels::openSecurity);
        // The reply to this request arrives through acceptPanel.
        PacketDistributor.sendToServer(new Net.Action(pos, "panel_request", ""));
    }
    /**
     * A state that parses to null is dropped. An update for another position, or one not marked
     * initial, never opens a screen, so periodic refreshes cannot pop the screen up. init is
     * called directly because a new view can add or remove the fabrication buttons.
     */
    public static void receive(ModuleArrayNet.State state) { ModuleArrayNet.View next=Program.JSON.fromJson(state.json(), ModuleArrayNet.View.class); if(next==null) return; Minecraft mc=Minecraft.getInstance(); if(mc.screen instanceof ModuleArrayScreen s&&s.pos.equals(state.pos())) { s.view=next; s.init(); } else if(state.initial()) mc.setScreen(new ModuleArrayScreen(state.pos(), next)); }
    @Override public BlockPos panelPosition() { return pos; }
    public BlockPos position() { return pos; }
    @Override public void acceptPanel(Net.PanelView state) { panels.colors(state.colors()); panels.networkAvailable(state.available()); panels.exposure(state.exposureSupported(), state.storageExposure()); }
    private boolean fabricator() { return view.fabrication()!=null; }
    /**
     * Centres the panel vertically by subtracting half its height (390 with fabrication, 260
     * without); for example, a height of 480 without fabrication gives a top of 240-130=110.
     */
    private int panelTop() { return height/2-(fabricator()?195:130); }
    /**
     * Open, take, eject, fabricate and cancel pass view.selected() when clicked, so they follow
     * the latest view without rebuilding widgets.
     */
    private void send(String action,int bay){PacketDistributor.sendToServer(new ModuleArrayNet.Action(pos,action,bay));}
    /**
     * clearWidgets runs first so repeated calls from receive do not stack duplicate buttons. Bay
     * buttons use the same row formula as render, top+35+i*21, so bay index 2 sits at top+77
     * beside its row.
     */
    @Override protected void init() { clearWidgets(); int left=width/2-138, top=panelTop(); for(int i=0;i<ModuleArrayEntity.BAYS;i++) { int bay=i,y=top+35+i*21; addRenderableWidget(NodeWorksTheme.button("Bay "+(i+1),left+8,y,57,()->send("select",bay))); } int by=top+(fabricator()?330:232); addRenderableWidget(NodeWorksTheme.button("Open context",left+8,by,88,()->send("open",view.selected()))); addRenderableWidget(NodeWorksTheme.button("Take output",left+101,by,88,()->send("take",view.selected()))); addRenderableWidget(NodeWorksTheme.button("Eject",left+194,by,72,()->send("eject",view.selected()))); if(fabricator()) { addRenderableWidget(NodeWorksTheme.button("Queue Print",left+8,top+357,100,()->send("fabricate",view.selected()))); addRenderableWidget(NodeWorksTheme.button("Cancel job",left+115,top+357,100,()->send("cancel",view.selected()))); } }
    @Override public void renderBackground(GuiGraphics graphics,int mouseX,int mouseY,float delta) { }
    /**
     * Controls are masked before drawing. For each bay the first module whose bay matches is
     * shown, and a bay without one reads "Empty bay". The item icon is drawn only when the id
     * parses and the module is valid. The progress bar is progress*8 pixels wide, capped at 165,
     * so 10 gives 80 and 21 or more gives 165.
     */
    @Override public void render(GuiGraphics g,int mouseX,int mouseY,float delta) { security.maskControls(children()); int left=width/2-138, top=panelTop(),h=fabricator()?390:260; g.fill(0,0,width,height,0xd3101010); g.fill(left,top,left+276,top+h,0xff46413a); g.fill(left+2,top+2,left+274,top+h-2,0xff202020); g.fill(left+2,top+2,left+274,top+29,0xff151515); g.drawString(font,"MODULE ARRAY",left+10,top+10,0xfff29b38,false); g.drawString(font,view.controllerOnline()?"Controller linked":"Controller offline",left+166,top+10,view.controllerOnline()?0xff9ee7ac:0xffe2a577,false); for(int i=0;i<ModuleArrayEntity.BAYS;i++){int y=top+35+i*21; ModuleArrayNet.ModuleView slot=null; for(ModuleArrayNet.ModuleView m:view.modules()) if(m.bay()==i) { slot=m; break; } g.fill(left+69,y,left+266,y+19,view.selected()==i?0xff28545a:0xff263640); if(slot==null) g.drawString(font,"Empty bay",left+90,y+6,0xff8498a0,false); else { ResourceLocation id=ResourceLocation.tryParse(slot.id()); if(id!=null&&slot.valid()) g.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(id)),left+72,y+1); g.drawString(font,font.plainSubstrByWidth(slot.name(),166),left+90,y+6,slot.valid()?0xffe3e9e8:0xffffb078,false); if(slot.progress()>0) g.fill(left+90,y+16,left+90+Math.min(165,slot.progress()*8),y+18,0xff79dad2);} }
        // At most six requirement rows of 11 pixels are drawn; a count turns green once held
        // reaches needed.
        if(fabricator()) { var p=view.fabrication(); g.drawString(font,"REQUIREMENTS  "+p.status(),left+8,top+238,p.status().equals("Ready")?0xff9ee7ac:0xffe2a577,false); int y=0; for(var r:p.requirements()){ if(y>=6)break; g.drawString(font,font.plainSubstrByWidth(r.material(),175),left+8,top+256+y*11,0xffc0b7ac,false); g.drawString(font,r.held()+" / "+r.needed(),left+189,top+256+y*11,r.held()>=r.needed()?0xff9ee7ac:0xffe2a577,false); y++; } if(view.job()!=null) g.drawString(font,"JOB "+view.job().progress()+"/20 "+font.plainSubstrByWidth(view.job().status(),180),left+8,top+318,0xffc0b7ac,false); }
        super.render(g,mouseX,mouseY,delta);
        // Overlays are positioned and drawn after the widgets so they appear on top of them.
        security.position(left+276,top); security.render(g,mouseX,mouseY); panels.position(left+276,top,width); panels.render(g,mouseX,mouseY);
    }
    /**
     * Positions are refreshed before hit-testing because a click can arrive before the next render
     * after a resize. Security and panels get the click first; when not editable, the click is
     * consumed so the bay widgets stay unreachable.
     */
    @Override public boolean mouseClicked(double x,double y,int button){int left=width/2-138, top=panelTop(); security.position(left+276,top); panels.position(left+276,top,width); return security.click(x,y,button)||panels.click(x,y,button)||!security.editable()||super.mouseClicked(x,y,button);}
    /**
     * While the security view is modal or not editable, input is swallowed; Escape still closes
     * the screen when not editable.
     */
    @Override public boolean mouseDragged(double x,double y,int b,double dx,double dy){return security.modal()||!security.editable()||super.mouseDragged(x,y,b,dx,dy);} @Override public boolean mouseReleased(double x,double y,int b){return security.modal()||!security.editable()||super.mouseReleased(x,y,b);} @Override public boolean charTyped(char c,int m){return security.modal()||!security.editable()||super.charTyped(c,m);} @Override public boolean keyPressed(int k,int s,int m){if(security.key(k))return true; if(!security.editable()){if(k==GLFW.GLFW_KEY_ESCAPE)onClose();return true;}return super.keyPressed(k,s,m);} @Override public void tick(){super.tick(); /* refresh security and panel state once a second */ if(++securityTicks%20==0){security.request();PacketDistributor.sendToServer(new Net.Action(pos,"panel_request",""));}}
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen(){return false;}
}
