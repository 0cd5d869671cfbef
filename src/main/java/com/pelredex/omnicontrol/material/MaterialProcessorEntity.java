/*
 * Converts a material stack into another form over a 20-tick batch and also presents the block as
 * a NodeWorks automation node. Input arrives through the four-slot manual handler (processManual)
 * or through the three-slot automation handler; both paths reach startBatch, which holds the input
 * in escrow and the result in pending. tick counts the batch down, discards escrow, and moves
 * unowned output into the two-slot buffer, while job-owned output waits for collect. The node side
 * keeps a local draft until a controller program holds a node with this identity, after which the
 * controller owns the configuration. Omni dust is staged as credit across several inserts until a
 * full unfired-bar batch is reached.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.material.FeedstockKey;
import com.pelredex.omnicontrol.api.material.MaterialConversions;
import com.pelredex.omnicontrol.api.nodeworks.EndpointConfiguration;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.MachineStateProvider;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksEndpoint;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.TypedLists;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineEntity;
import com.pelredex.omnicontrol.graph.DeviceLinks;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableNetwork;
import com.pelredex.omnicontrol.network.Labels;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

public class MaterialProcessorEntity extends VisualMachineEntity implements NodeWorksEndpoint,LocalNodeContext,
        EndpointConfiguration,MachineStateProvider{
    /**
     * The draft exists only while nodeAdopted is false; nodeDraftEdited records that
     * configurePendingNode changed it, which is the only case in which seedNodeConfiguration
     * copies it into a program.
     */
    private Program.Node nodeDraft;private boolean nodeDraftEdited,nodeAdopted;
    public static final String INACTIVE_NODE="Missing Controller — NodeWorks automation inactive";
    public String nodeIdentity(){return MaterialNodes.PROCESSOR+":"+securityDeviceId();}
    /**
     * Regenerating the device id changes nodeIdentity, so adoption and the draft are reset and
     * pendingNode rebuilds a fresh draft carrying the new id.
     */
    @Override public void regenerateNodeWorksIdentity(){regenerateSecurityIdentity();nodeAdopted=false;nodeDraft=null;nodeDraftEdited=false;
        pendingNode();setChanged();}
    /**
     * Reports "Valid" only when the recorded owner position is loaded, holds a ControllerEntity,
     * and that controller passes allowsController; on the client or on any failed check the
     * inactive message is returned.
     */
    public String nodeStatus(){
        if(level instanceof ServerLevel server){Optional<BlockPos> owner=DeviceLinks.get(server).ownerKey(nodeIdentity());
            if(owner.isPresent()&&server.hasChunkAt(owner.get())&&server.getBlockEntity(owner.get()) instanceof ControllerEntity c&&
                allowsController(c)) return "Valid";}
        return INACTIVE_NODE;
    }
    /**
     * Builds the draft lazily with the processor's default payload plus deviceId, then returns a
     * deep copy by JSON round trip so callers cannot change the stored draft; after adoption it
     * returns null.
     */
    public Program.Node pendingNode(){
        if(nodeAdopted) return null;
        if(nodeDraft==null){nodeDraft=new Program.Node(0,null,42,42);nodeDraft.typeId=MaterialNodes.PROCESSOR.toString();
            nodeDraft.addonPayload=NodeWorksRegistry.node(MaterialNodes.PROCESSOR).defaultPayload();
            nodeDraft.addonPayload.addProperty("deviceId",securityDeviceId().toString());}
        return Program.JSON.fromJson(Program.JSON.toJson(nodeDraft),Program.Node.class);
    }
    /**
     * Name and selection lengths are capped at 128 and 512 characters; the selection is re-parsed
     * against the known form names and rejoined with commas, so unknown entries do not reach the
     * payload.
     */
    public void configurePendingNode(String name, String selected){
        if(nodeAdopted) throw new IllegalArgumentException("Node configuration is owned by its Controller");
        if(name==null||name.length()>128||selected==null||selected.length()>512)
            throw new IllegalArgumentException("Invalid node configuration");
        selected=String.join(",",TypedLists.parse(selected,MaterialConversions.formNames()));
        // pendingNode is called for its side effect of creating nodeDraft; the returned copy is
        // discarded.
        pendingNode();nodeDraft.inventoryLabel=name;nodeDraft.addonPayload.addProperty("forms",selected);
        nodeDraftEdited=true;setChanged();
    }
    /**
     * Writes the edited draft's label and forms into this device's program node once; the
     * processorDraftAdopted payload flag blocks a second write, and false means nothing was
     * changed.
     */
    public boolean seedNodeConfiguration(Program program){
        if(nodeAdopted||!nodeDraftEdited) return false;
        Program.Node node=program.nodes.stream().filter(n->nodeIdentity().equals(n.systemDeviceKey)).findFirst().orElse(null);
        if(node==null||node.addonPayload.has("processorDraftAdopted")) return false;
        node.inventoryLabel=nodeDraft.inventoryLabel;
        node.addonPayload.addProperty("forms",nodeDraft.addonPayload.get("forms").getAsString());
        node.addonPayload.addProperty("processorDraftAdopted",true);return true;
    }
    /**
     * Once any program node carries this identity, the draft is dropped and configurePendingNode
     * starts throwing, because the controller now owns the configuration.
     */
    public void acceptCanonicalNode(Program program){
        if(nodeAdopted||!program.nodes.stream().anyMatch(n->nodeIdentity().equals(n.systemDeviceKey))) return;
        nodeAdopted=true;nodeDraft=null;nodeDraftEdited=false;setChanged();
    }
    /**
     * Draft fields are written only when not adopted; pendingNode ensures the draft exists so its
     * label and forms can be read.
     */
    private void saveNodeConfiguration(CompoundTag tag){tag.putBoolean("processorNodeAdopted",nodeAdopted);
        if(!nodeAdopted){pendingNode();tag.putString("processorNodeLabel",nodeDraft.inventoryLabel);
            tag.putString("processorNodeForms",nodeDraft.addonPayload.get("forms").getAsString());
            tag.putBoolean("processorNodeEdited",nodeDraftEdited);}
    }
    /**
     * Rebuilds the draft from defaults and overlays stored values with the same checks as
     * configurePendingNode: labels over 128 characters become empty and forms are re-parsed.
     */
    private void loadNodeConfiguration(CompoundTag tag){nodeAdopted=tag.getBoolean("processorNodeAdopted");nodeDraft=null;nodeDraftEdited=false;
        if(!nodeAdopted){pendingNode();String name=tag.getString("processorNodeLabel");
            nodeDraft.inventoryLabel=name.length()<=128?name:"";
            nodeDraft.addonPayload.addProperty("forms",String.join(",",
                TypedLists.parse(tag.getString("processorNodeForms"),MaterialConversions.formNames())));
            nodeDraftEdited=tag.getBoolean("processorNodeEdited");}
    }
    @Override public LocalNodeContext.View localNodeView(){return new LocalNodeContext.View(MaterialNodes.PROCESSOR.toString(),
        "deviceId",securityDeviceId().toString(),"Material Processor",nodeStatus(),
        level instanceof ServerLevel s?Labels.get(s).at(worldPosition):Set.of());}
    /**
     * A controller qualifies only in the same server level, when its cable network reports no
     * errors and its boundary contains this block. After adoption, a controller at a position
     * other than the recorded owner is refused.
     */
    @Override public boolean allowsController(ControllerEntity controller){
        if(!(level instanceof ServerLevel)||controller.getLevel()!=level) return false;
        Optional<BlockPos> previous=DeviceLinks.get((ServerLevel)level).ownerKey(nodeIdentity());
        if(nodeAdopted&&previous.isPresent()&&!previous.get().equals(controller.getBlockPos())) return false;
        CableNetwork network=controller.network();
        return network.errors.isEmpty()&&network.boundary.contains(worldPosition);
    }
    @Override public void onLoad(){super.onLoad();if(level instanceof ServerLevel){ pendingNode();advanceLegacyInput();setChanged();}}
    /**
     * Form names enabled for automatic conversion through the items handler; the setter stores an
     * immutable copy.
     */
    private List<String> forms=List.of();
    /**
     * escrow holds the input consumed by the running batch; pending holds output not yet moved to
     * the buffer or collected, and can exceed a normal stack size.
     */
    private ItemStack escrow=ItemStack.EMPTY,pending=ItemStack.EMPTY;
    /**
     * ticks counts the batch down; omniDustCredit is how many dust items are staged toward a batch
     * whose input size omniDustYield was fixed when staging began.
     */
    private int ticks,yield,omniDustCredit,omniDustYield; private UUID owner; private String status="Ready";
    private final ItemStackHandler buffer=new ItemStackHandler(2){protected void onContentsChanged(int s){setChanged();}};
    /**
     * Only stacks with at least one conversion at the default yield are accepted into the manual
     * slots.
     */
    private final ItemStackHandler manualInput=new ItemStackHandler(4){
        protected void onContentsChanged(int s){setChanged();}
        @Override public boolean isItemValid(int s,ItemStack stack){return !MaterialConversions.choices(stack,MaterialConversions.yield()).isEmpty();}
    };
    public IItemHandlerModifiable manualInput(){return manualInput;}
    public IItemHandlerModifiable manualOutput(){return buffer;}
    /** Moves the first queued stack from slots 1 and up into slot 0 when slot 0 is empty. */
    public void advanceLegacyInput(){
        if(!manualInput.getStackInSlot(0).isEmpty()) return;
        for(int i=1;i<manualInput.getSlots();i++){
            if(manualInput.getStackInSlot(i).isEmpty()) continue;
            ItemStack next=manualInput.getStackInSlot(i).copy();
            manualInput.setStackInSlot(i,ItemStack.EMPTY);manualInput.setStackInSlot(0,next);return;
        }
    }
    /**
     * Counts only slots 1 and up, the items still queued behind slot 0.
     */
    public int legacyQueuedItems(){int total=0;for(int i=1;i<manualInput.getSlots();i++) total+=manualInput.getStackInSlot(i).getCount();return total;}
    /**
     * Sums every slot holding the same item as slot 0 and ignores other items; 64 in slot 0 plus
     * 10 matching in slot 2 gives a 74-count stack, above the usual stack size.
     */
    public ItemStack manualStack(){
        ItemStack first=manualInput.getStackInSlot(0);if(first.isEmpty()) return ItemStack.EMPTY;
        ItemStack total=first.copy();
        for(int i=1;i<manualInput.getSlots();i++){ItemStack s=manualInput.getStackInSlot(i);
            if(ItemStack.isSameItemSameComponents(first,s)) total.grow(s.getCount());}
        return total;
    }
    /**
     * While credit is staged, the target fixed at staging is kept, so the batch size does not
     * shift partway through.
     */
    private int omniYield(){return omniDustCredit>0?omniDustYield:MaterialConversions.yield();}
    private static boolean omniDust(ItemStack stack){FeedstockKey key=FeedstockItems.key(stack);return key!=null&&key.form().equals(FeedstockItems.DUST)&&
        key.material().toString().equals("omnicontrol:omni");}
    public List<MaterialConversions.Conversion> manualChoices(){return MaterialConversions.choices(manualStack(),omniYield());}
    /**
     * Returns an empty string when choice can run. unfired_bar skips the count check because a
     * short stack is staged as credit. Output room counts free space in buffer slots that are
     * empty or hold the same item, capped by slot limit and max stack size; needing 9 with 60
     * matching in one slot and a different item in the other leaves 4 of room, so "Output full".
     */
    public String manualProblem(String choice){
        if(!escrow.isEmpty()||!pending.isEmpty()||owner!=null) return "Processing / output pending";
        MaterialConversions.Conversion recipe=manualChoices().stream().filter(c->MaterialConversions.choiceKey(c).equals(choice)).findFirst().orElse(null);
        if(recipe==null) return "Insert one material; choose an output";
        if(manualStack().getCount()<recipe.inputCount()&&!recipe.form().equals("unfired_bar"))
            return "Requires "+recipe.inputCount()+" input items";
        int needed=recipe.outputCount();
        for(int i=0;i<buffer.getSlots();i++){ItemStack have=buffer.getStackInSlot(i);
            if(have.isEmpty()||ItemStack.isSameItemSameComponents(have,recipe.output()))
                needed-=Math.max(0,Math.min(buffer.getSlotLimit(i),recipe.output().getMaxStackSize())-have.getCount());}
        return needed>0?"Output full":"";
    }
    public boolean processManual(String choice){
        if(!manualProblem(choice).isEmpty()) return false;
        MaterialConversions.Conversion recipe=manualChoices().stream().filter(c->MaterialConversions.choiceKey(c).equals(choice)).findFirst().orElseThrow();
        if(recipe.form().equals("unfired_bar")){
            // Takes only what is missing from the target: with an input count of 8, credit 5 and
            // 10 items, taken is 3 and the batch starts; with credit 0 and 3 items, credit becomes
            // 3 and status reads "Omni dust staged 3/8".
            int taken=Math.min(manualStack().getCount(),recipe.inputCount()-omniDustCredit);if(taken<=0) return false;
            if(omniDustCredit+taken==recipe.inputCount()){
                if(!startBatch(recipe,manualStack().copyWithCount(recipe.inputCount()),null)) return false;
                omniDustCredit=0;omniDustYield=0;
            }else{
            if(omniDustCredit==0) omniDustYield=recipe.inputCount();
            omniDustCredit+=taken;status="Omni dust staged "+omniDustCredit+"/"+omniDustYield;}
            // In both the staged and the started case, the taken dust is removed from the manual
            // slots, starting at slot 0.
            int left=taken;for(int i=0;i<manualInput.getSlots()&&left>0;i++) if(ItemStack.isSameItemSameComponents(recipe.input(),manualInput.getStackInSlot(i))){
                left-=manualInput.extractItem(i,left,false).getCount();}
            setChanged();return true;
        }
        // The batch is started before extraction so a rejected batch leaves the manual slots
        // untouched.
        if(!startBatch(recipe,manualStack().copyWithCount(recipe.inputCount()),null)) return false;
        int left=recipe.inputCount();
        for(int i=0;i<manualInput.getSlots()&&left>0;i++) if(ItemStack.isSameItemSameComponents(recipe.input(),manualInput.getStackInSlot(i))){
            left-=manualInput.extractItem(i,left,false).getCount();}
        return true;
    }
    /**
     * Slot 0 shows a copy of escrow and only accepts insertion; slots 1 and 2 map to buffer slots
     * 0 and 1 and only allow extraction while no job owns the batch.
     */
    private final IItemHandler items=new IItemHandler(){
        @Override public int getSlots(){return 3;}
        @Override public ItemStack getStackInSlot(int s){return s==0?escrow.copy():buffer.getStackInSlot(s-1);}
        @Override public int getSlotLimit(int s){return 64;}
        @Override public boolean isItemValid(int s,ItemStack stack){return s==0&&(omniDust(stack)||
            MaterialConversions.automatic(stack,forms,MaterialConversions.yield()).isPresent());}
        @Override public ItemStack extractItem(int s,int n,boolean sim){return s>0&&owner==null?buffer.extractItem(s-1,n,sim):ItemStack.EMPTY;}
        @Override public ItemStack insertItem(int s,ItemStack stack,boolean sim){
            // idle also requires an empty buffer, so automation cannot start a batch until the
            // previous output is drained.
            if(s!=0||!idle()) return stack;
            // Uses the same credit logic as manual staging; a simulated insert changes nothing but
            // reports the same remainder.
            if(omniDust(stack)){
                int target=omniYield(),accepted=Math.min(stack.getCount(),target-omniDustCredit);
                if(accepted<=0) return stack;
                if(!sim){
                    if(omniDustCredit+accepted==target){
                        MaterialConversions.Conversion c=MaterialConversions.choices(stack,target).stream().filter(x->x.form().equals("unfired_bar")).findFirst().orElseThrow();
                        if(!startBatch(c,stack.copyWithCount(target),null)) return stack;
                        omniDustCredit=0;omniDustYield=0;
                    }else{if(omniDustCredit==0) omniDustYield=target;omniDustCredit+=accepted;
                        status="Omni dust staged "+omniDustCredit+"/"+omniDustYield;setChanged();}
                }
                return accepted==stack.getCount()?ItemStack.EMPTY:stack.copyWithCount(stack.getCount()-accepted);
            }
            var c=MaterialConversions.automatic(stack,forms,MaterialConversions.yield());if(c.isEmpty()) return stack;
            // Uses whole multiples of the input count, capped so output stays within 65536: input
            // 2 and output 9 with 64 items gives 32 packets, under the 7281 cap, so 64 are taken
            // for 288 output.
            var conversion=c.get();int packets=Math.min(stack.getCount()/conversion.inputCount(),Math.max(1,65536/conversion.outputCount()));
            int take=packets*conversion.inputCount();
            // take is zero when the stack is smaller than one input packet.
            if(take<=0||conversion.outputCount()>65536) return stack;
            if(!sim&&!start(conversion,stack.copyWithCount(take),null)) return stack;
            return take==stack.getCount()?ItemStack.EMPTY:stack.copyWithCount(stack.getCount()-take);
        }
    };
    public MaterialProcessorEntity(BlockPos p,BlockState s){this(OmniControl.MATERIAL_PROCESSOR_ENTITY.get(),p,s);}
    protected MaterialProcessorEntity(BlockEntityType<?> t,BlockPos p,BlockState s){super(t,p,s);}
    public IItemHandler items(){return items;}
    @Override public List<EndpointConfiguration.Action> configurationActions(){return List.of(new EndpointConfiguration.Action(
        "material_processor","MATERIAL PROCESSOR - Convert materials"));}
    @Override public void openConfiguration(ServerPlayer player,String action){if(action.equals("material_processor")) MachineNet.open(player,worldPosition);}
    public List<String> forms(){return forms;} public void forms(List<String> values){forms=List.copyOf(values);setChanged();}
    public boolean idle(){return escrow.isEmpty()&&pending.isEmpty()&&buffer.getStackInSlot(0).isEmpty()&&buffer.getStackInSlot(1).isEmpty()&&owner==null;}
    /**
     * Public entry used by jobs; unlike the manual path it also requires an empty buffer.
     */
    public boolean start(MaterialConversions.Conversion c,ItemStack input,UUID job){return idle()&&startBatch(c,input,job);}
    /**
     * Input must be the conversion's item in a whole multiple of its input count; output is
     * computed in long and refused above 65536 before any state changes.
     */
    private boolean startBatch(MaterialConversions.Conversion c,ItemStack input,UUID job){
        if(!escrow.isEmpty()||!pending.isEmpty()||owner!=null||c.inputCount()<1||c.outputCount()<1||input.getCount()<c.inputCount()||
            input.getCount()%c.inputCount()!=0||!ItemStack.isSameItemSameComponents(input,c.input())) return false;
        long count=(long)c.outputCount()*(input.getCount()/c.inputCount());if(count>65536L) return false;
        escrow=input.copy();pending=c.output().copyWithCount((int)count);ticks=20;yield=c.yield();owner=job;
        status="Processing "+c.form();setChanged();return true;
    }
    /**
     * owner and job may both be null, which is how unowned batches match; escrow is emptied only
     * when the countdown ends.
     */
    public boolean done(UUID job){return Objects.equals(owner,job)&&escrow.isEmpty()&&!pending.isEmpty()&&ticks==0;}
    public ItemStack collect(UUID job){if(!done(job))return ItemStack.EMPTY;ItemStack out=pending.copy();pending=ItemStack.EMPTY;owner=null;status="Ready";setChanged();return out;}
    /**
     * The countdown runs first, so the tick that reaches zero also drains unowned pending into the
     * buffer; whatever does not fit stays pending for later ticks, and owned output waits for
     * collect.
     */
    public void tick(){advanceLegacyInput();
        if(ticks>0){ticks--;setChanged();if(ticks==0){escrow=ItemStack.EMPTY;status="Output ready";setChanged();}}
        if(ticks==0&&owner==null&&!pending.isEmpty()){ItemStack rest=pending;for(int i=0;i<2&&!rest.isEmpty();i++)rest=buffer.insertItem(i,rest,false);pending=rest;setChanged();}
    }    public int ticksRemaining(){return ticks;}
    /**
     * Counts escrow plus all four manual slots.
     */
    public int inputCount(){int total=escrow.getCount();for(int i=0;i<4;i++)total+=manualInput.getStackInSlot(i).getCount();return total;}
    public int outputCount(){return pending.getCount()+buffer.getStackInSlot(0).getCount()+buffer.getStackInSlot(1).getCount();}
    public String status(){return status;}
    /**
     * packed and restore round-trip the full saved state through the level's registry access, so
     * both need the level set.
     */
    public CompoundTag packed(){return saveWithoutMetadata(level.registryAccess());}
    public void restore(CompoundTag tag){loadAdditional(tag,level.registryAccess());}
    /**
     * escrow and pending are stored as a one-item stack plus a separate count, since their counts
     * can exceed normal stack size.
     */
    @Override protected void saveAdditional(CompoundTag t,HolderLookup.Provider r){super.saveAdditional(t,r);saveNodeConfiguration(t);t.put("manualInput",manualInput.serializeNBT(r));t.put("buffer",buffer.serializeNBT(r));
        t.putString("forms",String.join(",",forms));t.putInt("ticks",ticks);t.putInt("yield",yield);
        t.putInt("omniDustCredit",omniDustCredit);t.putInt("omniDustYield",omniDustYield);
        t.putString("status",status);if(owner!=null)t.putUUID("owner",owner);
        if(!escrow.isEmpty()){t.put("escrow",escrow.copyWithCount(1).save(r));t.putInt("escrowCount",escrow.getCount());}
        if(!pending.isEmpty()){t.put("pending",pending.copyWithCount(1).save(r));t.putInt("pendingCount",pending.getCount());}}
    /**
     * A tag without manualInput clears the four manual slots rather than keeping earlier contents.
     */
    @Override protected void loadAdditional(CompoundTag t,HolderLookup.Provider r){super.loadAdditional(t,r);loadNodeConfiguration(t);
        if(t.contains("manualInput")) manualInput.deserializeNBT(r,t.getCompound("manualInput"));
        else for(int i=0;i<4;i++) manualInput.setStackInSlot(i,ItemStack.EMPTY);
        buffer.deserializeNBT(r,t.getCompound("buffer"));
        forms=TypedLists.parse(t.getString("forms"),MaterialConversions.formNames());
        ticks=t.getInt("ticks");yield=t.getInt("yield");
        // Credit is clamped to 0..127 and its target to credit+1..128, so loaded credit stays
        // below its target; stored 200 and 50 become 127 and 128.
        omniDustCredit=Math.clamp(t.getInt("omniDustCredit"),0,127);
        omniDustYield=omniDustCredit>0?Math.clamp(t.getInt("omniDustYield"),omniDustCredit+1,128):0;
        status=t.getString("status");owner=t.hasUUID("owner")?t.getUUID("owner"):null;escrow=ItemStack.parseOptional(r,t.getCompound("escrow"));
        pending=ItemStack.parseOptional(r,t.getCompound("pending"));
        // Counts are clamped to 1..65536, the same ceiling startBatch enforces.
        if(!escrow.isEmpty()&&t.contains("escrowCount"))escrow.setCount(Math.clamp(t.getInt("escrowCount"),1,65536));
        if(!pending.isEmpty()&&t.contains("pendingCount"))pending.setCount(Math.clamp(t.getInt("pendingCount"),1,65536));}
    /**
     * Tag keys kept when the block is picked up; status and owner are not in the list.
     */
    @Override public java.util.List<String> pickupFields(){return List.of("securityDeviceId","processorNodeAdopted","processorNodeLabel","processorNodeForms","processorNodeEdited","manualInput","buffer","forms","ticks","yield","omniDustCredit","omniDustYield","escrow","escrowCount","pending","pendingCount");}
    /**
     * A batch with ticks left is reported as resumable, otherwise the stored output is described.
     */
    @Override public java.util.List<String> pickupSummary(){return java.util.List.of("Material forms and buffer stored",ticks>0?"Resumable batch stored":"Local output stored");}
}
