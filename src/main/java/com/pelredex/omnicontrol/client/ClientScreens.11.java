package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.GraphCoordinates;
import com.pelredex.omnicontrol.graph.LiveTrace;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WireAuthoring;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class ClientScreens {

    private static final class GraphScreen extends Screen {
        /**
         * A nodeId below 0 or an empty groupId means that target is absent. A warning of false
         * marks an error.
         */
        private record Problem(int nodeId, String groupId, String title, String reason, boolean warning) {}
        private record TracePulse(LiveTrace.Event event, long receivedAt) {}
        private record EditorPin(String id, String label, ResourceLocation typeId, Program.PinDirection direction,
                                 Program.PinType type) {}
        /**
         * Draws the problems panel at y=76 with a 23px header and 33px rows. mouseClicked repeats
         * this geometry for hit testing, so the two must change together. The panel is hidden
         * while the status view is open.
         */
        private void renderProblems(GuiGraphics g, int mx, int my) {
            if (problems.isEmpty() || statusOpen) return;
            int x = problemsX(), y = 76, w = problemsWidth();
            // With 3 visible rows the panel is 23 + 3*33 = 122px tall; when collapsed it is 23px.
            int h = 23 + (problemsCollapsed ? 0 : problemsRows() * 33);
            // A single error makes the whole panel red; warnings alone leave it amber.
            boolean error = problems.stream().anyMatch(p -> !p.warning());
            int accent = error ? 0xFFEF6269 : 0xFFFFC46B;
            // The accent fill followed by a fill inset by 1px leaves a 1px accent border.
            g.fill(x, y, x + w, y + h, accent);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1D2025);
            g.fill(x + 1, y + 1, x + w - 1, y + 22, 0xFF25282E);
            g.drawString(font, "! " + problems.size() + " PROBLEM"
                    + (problems.size() == 1 ? "" : "S"), x + 7, y + 7, accent, false);
            g.drawString(font, problemsCollapsed ? "+" : "-", x + w - 14, y + 7, 0xFFF29B38, false);
            if (problemsCollapsed) return;
            // Clamps the scroll before the row loop in case the list shrank since the last frame.
            // For example, 10 problems with 4 visible rows allow a scroll of 0 to 6.
            problemScroll = Math.clamp(problemScroll, 0,
                    Math.max(0, problems.size() - problemsRows()));
            for (int row = 0; row < problemsRows(); row++) {
                Problem problem = problems.get(problemScroll + row);
                int ry = y + 23 + row * 33;
                boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + 33;
                if (hover) g.fill(x + 2, ry, x + w - 2, ry + 32, 0xFF303941);
                g.drawString(font, font.plainSubstrByWidth(problem.title(), w - 14)
                        , x + 7, ry + 3, 0xFFF2F3F5, false);
                g.drawString(font, font
                                .plainSubstrByWidth(problem.reason(), w - 14), x + 7, ry + 17
                        , problem.warning() ? 0xFFFFC46B : 0xFFEF6269, false);
            }
        }
        /**
         * Does nothing when neither the node nor the group still exists. When both exist, the node
         * is centred in preference to the group.
         */
        private void focusProblem(Problem problem) {
            Program.Node node = problem.nodeId() < 0 ? null : graph.node(problem.nodeId());
            Program.Group group = problem.groupId().isEmpty() ? null : group(problem.groupId());
            if (node == null && group == null) return;
            selected = node == null ? -1 : node.id;
            selectedGroup = group == null ? "" : group.id;
            multiSelected.clear();
            inspectorScroll = 0;
            // 80 is half of the 160-unit node width.
            int gx = node == null ? group.x + group.width / 2 : node.x + 80;
            int gy = node == null ? group.y + group.height / 2 : node.y + nodeHeight(node) / 2;
            // Pans so the focus point sits in the middle of the canvas area. Horizontally that
            // area runs from 7 to sidebar, and vertically from 70 to height-36. Pan is measured
            // from the canvas origin (7, 70).
            panX = (sidebar + 7) / 2 - 7 - GraphCoordinates.size(gx, zoomPercent);
            panY = (height + 70 - 36) / 2 - 70 - GraphCoordinates.size(gy, zoomPercent);
            init();
        }
        // True when the snapshot's local context is not valid and refers to this node.
        private boolean localTargetInvalid(Program.Node n){return snapshot.localContext!=null&&!"Valid".equals(snapshot.localContext.status())&&snapshot.localContext.typeId().equals(n.typeId)&&snapshot.localContext.references(n);}
        private SecurityAccessUi security;
        private Program graph; private Snapshot snapshot; private int selected = -1, linking= -1,
                drag = -1, panX=12, panY=12;
        private int sidebar;
        private int zoomPercent = 100; private String selectedGroup = "", dragGroup = "";
        private final Set<Integer> multiSelected = new LinkedHashSet<>();
        private final Set<String> multiSelectedGroups = new LinkedHashSet<>();
        private boolean dragMoved, marquee; private double marqueeX,marqueeY,marqueeEndX,marqueeEndY;
        private final Set<Integer> marqueeBase = new LinkedHashSet<>();
        private int resizeEdges;
        private double dragRemainderX, dragRemainderY;
        private final Map<Integer, List<Problem>> nodeProblems = new HashMap<>();
        private final List<Problem> problems = new ArrayList<>();
        private boolean problemsCollapsed;
        private int problemScroll;
        private boolean panning, menuOpen, statusOpen;
        private String message="Select a node to edit";
        private final List<String> suggestions = new ArrayList<>();
        private int resultY, inspectorScroll, destinationIndex;
        private String registryQuery="", linkingPin="";
        private boolean wireDragging, wireMoved;
        private Program.PinDirection linkingDirection = Program.PinDirection.OUT;
        private final Map<String, Boolean> wireTargets = new HashMap<>();
        private double lastMouseX, lastMouseY, wireStartX, wireStartY;
        private boolean cutting;
        /**
         * The link is computed before the graph is changed, so its normalised from/to can be used
         * whichever end the wire started at. On a rejection the wire stays active and the method
         * returns false.
         */
        private boolean connectPin(Program.Node n, EditorPin p){
            try{
                PortDefinition port=new PortDefinition(p.id(),p.label(),p.typeId(),p.direction());
                Program.Connection link=WireAuthoring.link(wireOrigin(),n.id,port);
                WireAuthoring.connect(graph,wireOrigin(),n.id,port);
                syncMoveInput(graph.node(link.to()),link.input(),link.from());
                markDirty(); selected=n.id; cancelWire();
                message="Connected "+p.label(); init(); return true;
            }catch(IllegalArgumentException e){message="Connection rejected: "+e.getMessage();return false;}
        }
        /**
         * Nodes are tested in reverse order so the topmost drawn node wins. Once that node is hit,
         * lower nodes are never tried, even if no pin was under the cursor.
         */
        private boolean dropWire(double x,double y){
            if(!onCanvas(x,y)) return false;
            List<Program.Node> reverse=new ArrayList<>(graph.nodes); Collections.reverse(reverse);
            for(Program.Node target:reverse) if(visibleNode(target)&&GraphCoordinates.nodeHit(x,y,nodeX(target),nodeY(target),nodeWidth(),nodeScreenHeight(target),5)){
                for(EditorPin p:allPins(target)) if(pinHit(x,y,target,p)){connectPin(target,p);return true;}
                return false;
            }
            return false;
        }
        /**
         * Right click removes connections from the pin. Left click completes a wire that is in
         * progress when directions differ; otherwise it starts a new wire from this pin. Any other
         * button does nothing.
         */
        private boolean pinClick(Program.Node n,double mx,double my,int button){
            for(EditorPin p:allPins(n)){
                if(!pinHit(mx,my,n,p)) continue;
                if(button==1){
                    if(p.direction()==Program.PinDirection.IN){disconnectInput(n,p.id());markDirty();message="Disconnected "+p.label();init();}
                    else{disconnectOutput(n,p.id());markDirty();message="Disconnected output "+p.label();}
                    return true;
                }
                if(button!=0) return false;
                if(linking>=0&&p.direction()!=linkingDirection){connectPin(n,p);return true;}
                linking=n.id; linkingPin=p.id(); linkingDirection=p.direction();
                wireTargets.clear(); wireDragging=true; wireMoved=false;
                wireStartX=mx; wireStartY=my; lastMouseX=mx; lastMouseY=my;
                message="Drag to a compatible "+(p.direction()==Program.PinDirection.IN?"output":"input")
                        +" \u00b7 SPACE to find nodes";
                return true;
            }
            return false;
        }
        /**
         * The order matters here: security panel, read-only selection, cut, menu, problems panel,
         * status overlay, widgets, registry suggestions, and only then the canvas. Each earlier
         * layer consumes clicks before the canvas sees them.
         */
        @Override public boolean mouseClicked(double mx,double my,int b){
            security.position(width, 0);
            if(security.click(mx, my, b)) return true;
            // In read-only mode every click is consumed. Only a left click on a node changes
            // anything, and it only changes the selection.
            if(!security.editable()) {
                if(b == 0) for(Program.Node n : graph.nodes) if(visibleNode(n)
                        && GraphCoordinates.nodeHit(mx, my, nodeX(n), nodeY(n),
                        nodeWidth(), nodeScreenHeight(n), 5)) { selected=n.id;
                    inspectorScroll=0; init(); return true; }
                return true;
            }
            if(cutting && b!=0){cancelCut();return true;}
            if(menuOpen){if(b==0){if(menuClick(mx,my)) return true;} else closeMenu();}
            // Problems are refreshed before this hit test so clicks match the current list. The
            // bounds match renderProblems: header from 76 to 98, then 33px rows.
            refreshProblems(); if(b==0 && !problems.isEmpty()
                    && mx>=problemsX() && mx<problemsX()+problemsWidth()
                    && my>=76 && my<99+(problemsCollapsed ? 0
                            : problemsRows() * 33)) {
                if(my < 99) {
                    problemsCollapsed=!problemsCollapsed; return true;
                }
                // A row is picked from the offset below the header. For example, my=140 gives
                // (140-99)/33 = 1, so the item at problemScroll + 1.
                int index = problemScroll + (int) (my - 99) / 33;
                if(index >= 0 && index < problems.size()) {
                    focusProblem(problems.get(index)); return true;
                }
            }
            // The open status view blocks everything below the top bar.
            if(statusOpen && my >= 68) return true;
            if(super.mouseClicked(mx,my,b)) return true;
            // Suggestion rows are 21px tall, with at most 5 shown inside 104..height-39. For
            // example, my = resultY + 45 picks row 2. A LIST filter ignores duplicates and stops
            // at 64 items; other filters replace their value.
            Program.Node sel=graph.node(selected); if(b==0&&sel!=null&&Program.isFilter(sel.kind)&&sel.kind!=Program.Kind.ALL&&mx>=sidebar+7&&mx<width-7&&my>=resultY&&my<resultY+21*5 && my >= 104 && my < height - 39){int i=((int)my-resultY)/21;if(i>=0&&i<Math.min(5,suggestions.size())){String id=suggestions.get(i);if(sel.kind==Program.Kind.LIST){if(!sel.items.contains(id)){if(sel.items.size()>=64){message="Limit: 64 items per List";return true;}sel.items.add(id);}}else{sel.value=id;registryQuery=id;}markDirty();message="Registry item selected; Save to apply";init();return true;}}
            // Clicks on the sidebar, the top bar or the bottom bar are not canvas clicks.
            if(mx>=sidebar-4||my<68||my>=height-36)return false;
            if(b==0)setFocused(null);
            List<Program.Node> reverse=new ArrayList<>(graph.nodes); Collections.reverse(reverse);
            // Pins sit on the node edges at x=0 and x=160, so the pin test uses a 7px margin
            // instead of 5. Only the topmost node is checked.
            if(b==0||b==1) for(Program.Node n:reverse) if(visibleNode(n)&&GraphCoordinates.nodeHit(mx,my,nodeX(n),nodeY(n),nodeWidth(),nodeScreenHeight(n),7)){if(pinClick(n,mx,my,b))return true;break;}
            // This is the routing strip, node units 30 to 44. If a controller is wired in, the
            // controller is selected; otherwise a click cycles the node's own policy.
            if(b==0)for(Program.Node n:reverse) if(visibleNode(n)&&(n.kind==Program.Kind.MOVE&&n.pipeline||n.kind==Program.Kind.MOVE_RESOURCE)&&mx>=nodeX(n)&&mx<nodeX(n)+nodeWidth()&&my>=nodeY(n)+30*zoom()&&my<nodeY(n)+44*zoom()){Program.Node c=n.kind==Program.Kind.MOVE_RESOURCE?null:routingController(n);if(c==null){n.routingPolicy=nextRouting(n.routingPolicy);selected=n.id;changed();}else{selected=c.id;inspectorScroll=0;init();}return true;}
            if(b==1)for(Program.Node n:reverse) if(visibleNode(n)&&GraphCoordinates.nodeHit(mx,my,nodeX(n),nodeY(n),nodeWidth(),nodeScreenHeight(n),5)){openNodeMenu(n,mx,my);return true;}
            if(b==1&&onCanvas(mx,my)){openMenu(mx,my);panning=true;return true;}
            if(b==2){panning=true;return true;}
            // Group resize handles are checked before node bodies, so an edge under a node still
            // resizes the group.
            if(b==0)
            for(Program.Group box:graph.groups) if(localGroup(box)
                    && resizeHit(box, mx, my) != 0) {
                selected=-1;
                selectedGroup=box.id;
                multiSelected.clear();
                dragGroup=box.id;
                resizeEdges=resizeHit(box, mx, my);
                dragRemainderX=dragRemainderY=0;
                init();
                return true;
            }
            if(b==0) for(Program.Node n:reverse){
                if(!visibleNode(n)) continue;
                int x=nodeX(n), y=nodeY(n);
                if(GraphCoordinates.nodeHit(mx, my, x, y, nodeWidth(),
                        nodeScreenHeight(n), 5)) {
                    // The first control-click adds the current single selection to the set, then
                    // the clicked node is toggled.
                    if(hasControlDown()) {
                        selectedGroup=""; if(multiSelected.isEmpty() && selected >= 0)
                            multiSelected.add(selected);
                        if(!multiSelected.add(n.id)) multiSelected.remove(n.id);
                        message=multiSelected.size() + " nodes selected"; init();
                        return true;
                    }
                    multiSelected.clear(); multiSelectedGroups.clear(); selectedGroup="";
                    // Inspector state resets only when the selection changes. A LIST node starts
                    // with an empty query; other nodes start with their current value.
                    if(selected!=n.id){inspectorScroll=0;registryQuery=n.kind==Program.Kind.LIST?"":n.value;destinationIndex=0;}
                    // Dragging starts only from the 34-unit header band.
                    selected=n.id;drag= my < y + 34 * zoom() ? n.id : -1;dragMoved=false;dragRemainderX=dragRemainderY=0;init();return true;
                }
            }
            if(b==0 && hasShiftDown() && onCanvas(mx, my)) {
                beginCut(mx, my); return true;
            }
            if(b==0) {
                List<Program.Group> grouped = new ArrayList<>(graph.groups);
                // Deeper groups are tested first, so a nested group wins over its parent.
                grouped.sort(Comparator.comparingInt(
                        this::groupDepth).reversed());
                for(Program.Group box : grouped) if(localGroup(box)
                        && groupHit(box, mx, my)) {
                    selected=-1; multiSelected.clear(); inspectorScroll=0;
                    if(hasControlDown()) {
                        if(!multiSelectedGroups.add(box.id))
                            multiSelectedGroups.remove(box.id);
                        selectedGroup=""; message=multiSelectedGroups.size()
                                + " Groups selected"; init(); return true;
                    }
                    multiSelectedGroups.clear(); selectedGroup=box.id;
                    // Only the 22-unit header of a group starts a drag.
                    dragGroup= my < groupY(box) + 22 * zoom() ? box.id : "";
                    dragRemainderX=dragRemainderY=0; init(); return true;
                }
            }
            // A left click on empty canvas starts a marquee. With control held, the existing
            // selection is kept as the base.
            if(b==0){selected=-1; selectedGroup=""; marqueeBase.clear();
                if(hasControlDown()) marqueeBase.addAll(multiSelected);
                else { multiSelected.clear(); multiSelectedGroups.clear(); }
                marquee=true;marqueeX=marqueeEndX=mx;marqueeY=marqueeEndY=my;
                linking=-1;
                linkingPin = ""; init();
                return true;}
            return false;
        }

        // Plots a 2px line by stepping along the longer axis, capped at 2000 steps.
        private void line(GuiGraphics g,int x,int y,int xx,int yy,int c){int steps=Math.min(2000,Math.max(Math.abs(xx-x),Math.abs(yy-y)));for(int i=0;i<=steps;i++){int px=x+(xx-x)*i/Math.max(1,steps),py=y+(yy-y)*i/Math.max(1,steps);g.fill(px,py,px+2,py+2,c);}}
        /**
         * Drawing uses node-local units scaled by zoom, with a 160-unit body and a 2px border.
         * Border priority is error red, then warning amber, then selection orange, then grey. A
         * null kind takes its title from the provider.
         */
        private void renderNode(GuiGraphics g,Program.Node n,int mx,int my){g.pose().pushPose();g.pose().translate(nodeX(n),nodeY(n),0);g.pose().scale((float)zoom(),(float)zoom(),1f);int h=nodeHeight(n); List<Problem> issues = nodeProblems.getOrDefault(n.id, List.of()); int edge = issues.stream().anyMatch(p -> !p.warning()) ? 0xFFEF6269 : issues.isEmpty() ? (n.id == selected || multiSelected.contains(n.id) ? 0xFFF29B38 : 0xFF50565E) : 0xFFFFC46B; g.fill(-2,-2,162,h+2,edge); g.fill(0,0,160,h,0xFF292D33);boolean exec=allPins(n).stream().anyMatch(p->p.type()==Program.PinType.EXEC);g.fill(0,0,160,14,exec?0xFF54371D:0xFF25282E);String title=n.kind==null? NodeWorksRegistry.providerFor(n).map(NodeDefinition::displayName).orElse("MISSING PROVIDER"):n.kind==Program.Kind.NUMBER?"INTEGER":n.kind==Program.Kind.MOVE?"MOVE ITEMS":n.kind==Program.Kind.MOVE_RESOURCE?"MOVE "+n.resourceFamily:n.kind==Program.Kind.INVENTORY_INPUT?"INVENTORY INPUT":n.kind==Program.Kind.INVENTORY_OUTPUT?"INVENTORY OUTPUT":n.kind==Program.Kind.RESOURCE_INPUT?n.resourceFamily+" INPUT":n.kind==Program.Kind.RESOURCE_OUTPUT?n.resourceFamily+" OUTPUT":n.kind==Program.Kind.RESOURCE_FILTER?n.resourceFamily+" FILTER":n.kind==Program.Kind.RESOURCE_RESERVE?"RESERVE "+n.resourceFamily:n.kind==Program.Kind.RESOURCE_STOCK?"STOCK "+n.resourceFamily:n.kind==Program.Kind.RESOURCE_QUERY?n.resourceFamily+" QUERY":n.kind.toString();g.drawString(font,font.plainSubstrByWidth(title+" #"+n.id,150),5,3,0xFFF2F3F5,false);
            // The first problem's reason replaces the detail line.
            g.drawString(font, font.plainSubstrByWidth(issues.isEmpty() ? nodeDetail(n)
                            : issues.getFirst().reason(), 150), 5, 21,
                    issues.isEmpty() ? 0xFFB2B8C0 : issues
                            .getFirst().warning() ? 0xFFFFC46B : 0xFFEF6269, false);
            // Pins are placed at x 0 or 160 and y = 45 + index*16. While a wire is in progress,
            // opposite-direction pins get an amber ring when compatible, or a red ring under the
            // cursor when not. Device pins show a recent move trace.
            if(n.kind==Program.Kind.MOVE&&n.pipeline||n.kind==Program.Kind.MOVE_RESOURCE){Program.Node c=n.kind==Program.Kind.MOVE_RESOURCE?null:routingController(n);String r=c==null?("Routing: "+routingName(n.routingPolicy)+" v"):"Routing: "+routingName(c.kind)+" #"+c.id;g.drawString(font,font.plainSubstrByWidth(r,150),5,32,c==null?0xFFF1DF91:0xFFBBA9EA,false);}Program.Node source=graph.node(linking);EditorPin from=source==null?null:pin(source,linkingPin,linkingDirection);for(EditorPin p:allPins(n)){int px=p.direction()==Program.PinDirection.OUT?160:0,py=45+pins(n,p.direction()).indexOf(p)*16,col=pinColor(p);if(n.id==linking&&p.id().equals(linkingPin))col=0xFFFFD36B;boolean h2=pinHit(mx,my,n,p),compat=from!=null&&p.direction()!=from.direction();if(compat){int outer=targetCompatible(n,p)?0xFFFFB85F:h2?0xFFEF6269:0xFF50565E;g.fill(px-6,py-6,px+7,py+7,outer);g.fill(px-4,py-4,px+5,py+5,0xFF292D33);}if(p.type()==Program.PinType.EXEC)for(int row=-4;row<=4;row++){int e=4-Math.abs(row);g.fill(px-e,py+row,px+e+1,py+row+1,col);}else if(p.type()==Program.PinType.BOOLEAN||p.type()==Program.PinType.DEVICE){for(int row=-3;row<=3;row++){int e=row==0?4:Math.abs(row)==3?2:3;g.fill(px-e,py+row,px+e+1,py+row+1,col);}g.fill(px-1,py-1,px+2,py+2,0xFF292D33);}else{g.fill(px-3,py-3,px+4,py+4,col);g.fill(px-1,py-1,px+2,py+2,0xFF292D33);}if(p.type()==Program.PinType.DEVICE){TracePulse m=recentTrace(LiveTrace.Kind.MOVE,n.id,p.id(),-1,null);if(fresh(m)){g.fill(px+4,py-1,px+23,py+1,0xFF9BF3C2);movingDot(g,px+4,py,px+23,py,m,0xFFFFFFB5);}}String l=font.plainSubstrByWidth(p.label(),68);g.drawString(font,l,p.direction()==Program.PinDirection.IN?8:152-font.width(l),py-3,col,false);}g.pose().popPose();}
    }
}
