/*
 * Holds the server-side state of a Module Array: a fixed list of eight bays, each holding a
 * one-item copy of a Module plus its own data tag, and a 32-slot buffer with input and output
 * slots for each bay. On every even game tick, each valid bay runs its provider's processing
 * recipe from its input slot to its output slot, keeping progress and a job signature in that
 * Module's data tag. Registered ModuleArrayHooks callbacks run every tenth tick. The array's
 * capabilities come from its installed Modules over repeated passes, and they decide which bays
 * count as valid. Node groups are stored as encoded envelopes inside the custom data of Modules
 * that accept node groups. Bays are saved to and loaded from a "modules" list keyed by bay index.
 */
package com.pelredex.omnicontrol.module;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.blueprint.BlueprintEnvelope;
import com.pelredex.omnicontrol.api.blueprint.BlueprintMedia;
import com.pelredex.omnicontrol.api.blueprint.NodeGroupMedia;
import com.pelredex.omnicontrol.api.module.ModuleProcessingRecipe;
import com.pelredex.omnicontrol.api.module.OmniModuleProvider;
import com.pelredex.omnicontrol.api.module.OmniModules;
import com.pelredex.omnicontrol.api.nodeworks.EndpointControllers;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.MachineStateProvider;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksCapabilityProvider;
import com.pelredex.omnicontrol.api.nodeworks.StorageExposureSupport;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineEntity;
import com.pelredex.omnicontrol.graph.NodeGroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Server-side state of a Module Array: eight Module bays, their shared item buffer and node-group storage. */
public final class ModuleArrayEntity extends VisualMachineEntity implements NodeWorksCapabilityProvider, NodeGroupMedia,
        MachineStateProvider, LocalNodeContext, StorageExposureSupport {
    public static final int BAYS = 8;
    /**
     * rawItem holds the item tag exactly as saved, so a Module whose item fails to parse on load
     * can still be saved again and ejected. The four-argument constructor leaves it empty.
     */
    public record InstalledModule(ResourceLocation id, int schemaVersion, ItemStack item, CompoundTag data, CompoundTag rawItem) {
        public InstalledModule(ResourceLocation id, int schemaVersion, ItemStack item, CompoundTag data) {
            this(id, schemaVersion, item, data, new CompoundTag());
        }
        /**
         * The provider is looked up by id on every call, and it is null when no provider is
         * registered under that id.
         */
        public OmniModuleProvider provider() { return OmniModules.get(id); }
        public String label() { return provider() == null ? id + " (provider missing)" : provider().displayName(); }
    }

    /**
     * This list always has exactly BAYS entries, filled by the constructor. A null entry is an
     * empty bay, so every access by bay index stays in range.
     */
    private final List<InstalledModule> bays = new ArrayList<>(BAYS);
    /**
     * Each bay owns four consecutive slots: bay 2, for example, has input slot 8 and output slot
     * 9. isItemValid refuses all inserts through the handler, but serverTick writes with
     * setStackInSlot, which does not check it.
     */
    private final ItemStackHandler buffer = new ItemStackHandler(BAYS * 4) {
        @Override protected void onContentsChanged(int slot) { setChanged(); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
    };
    /**
     * This is an index from 0 to 7. It can point at an empty bay after an eject, and then
     * selected() returns null.
     */
    private int selectedBay;
    private UUID deviceId = UUID.randomUUID();

    @Override public void regenerateNodeWorksIdentity() { deviceId = UUID.randomUUID(); regenerateSecurityIdentity(); setChanged(); }
    @Override public LocalNodeContext.View localNodeView() { return new LocalNodeContext.View("omnifabrication:module_array", "deviceId", deviceId.toString(), "Module Array", "Valid"); }
    @Override public ResourceLocation requiredNodeType() { return ModuleArrayNodes.ARRAY; }
    /**
     * A controller is accepted only on the server, only when its network has no errors, and only
     * when this block's position lies inside its boundary.
     */
    @Override public boolean allowsController(ControllerEntity controller) { return level instanceof ServerLevel && controller.network().errors.isEmpty() && controller.network().boundary.contains(worldPosition); }
    public ModuleArrayEntity(BlockPos pos, BlockState state) {
        // Legacy blocks get the legacy entity type so that serverTick can find and migrate them.
        super(state.is(OmniControl.LEGACY_MODULE_ARRAY.get()) ? OmniControl.LEGACY_MODULE_ARRAY_ENTITY.get() : OmniControl.MODULE_ARRAY_ENTITY.get(), pos, state);
        for (int i = 0; i < BAYS; i++) bays.add(null);
    }

    public ItemStackHandler items() { return buffer; }
    public CompoundTag portableContents(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }
    public void restorePortable(CompoundTag tag, HolderLookup.Provider lookup) {
        // A portable state is loaded only into an array with no Modules installed. If any bay is
        // occupied, the call returns without changing anything.
        if (bays.stream().anyMatch(java.util.Objects::nonNull)) return;
        loadAdditional(tag, lookup); setChanged();
    }
    public int inputSlot(int bay) { return bay * 4; }

    public int outputSlot(int bay) { return bay * 4 + 1; }

    public List<InstalledModule> bays() { return Collections.unmodifiableList(bays); }
    /**
     * Sets one bit per occupied bay. For example, Modules in bays 0 and 3 give 0b1001, which is 9.
     */
    @Override
    public int occupiedBayMask() {
        int mask = 0;
        for (int bay = 0; bay < BAYS; bay++) if (bays.get(bay) != null) mask |= 1 << bay;
        return mask;
    }
    @Override public List<BlueprintEnvelope> nodeGroups() {
        List<BlueprintEnvelope> result = new ArrayList<>();
        for (var module : bays) {
            // Only Modules whose provider lists the node-group blueprint type are read. Items with
            // no custom data add nothing.
            if (module == null || module.provider() == null || !module.provider().blueprintTypes().contains(NodeGroups.TYPE)) continue;
            var data = module.item().get(DataComponents.CUSTOM_DATA);
            if (data == null) continue;
            for (var tag : data.copyTag().getList("nodeGroups", Tag.TAG_STRING)) {
                // Strings that fail to decode, or that decode to some other blueprint type, are
                // skipped, so one bad entry does not hide the others.
                try { var envelope = BlueprintEnvelope.decode(tag.getAsString()); if (NodeGroups.TYPE.equals(envelope.type())) result.add(envelope); }
                catch (RuntimeException ignored) {}
            }
        }
        return List.copyOf(result);
    }

    /**
     * Stores the envelope on the first eligible Module, in bay order, that still has room. It
     * returns false for any other blueprint type, or when no eligible Module has room.
     */
    @Override public boolean storeNodeGroup(BlueprintEnvelope envelope) {
        if (!NodeGroups.TYPE.equals(envelope.type())) return false;
        for (var module : bays) {
            if (module == null || module.provider() == null || !module.provider().blueprintTypes().contains(NodeGroups.TYPE)) continue;
            var stack = module.item();
            var oldData = stack.get(DataComponents.CUSTOM_DATA);
            // The custom data is copied, changed and set back as a new component, because the
            // stored tag is not edited in place.
            var tag = oldData == null ? new CompoundTag() : oldData.copyTag();
            var list = tag.getList("nodeGroups", Tag.TAG_STRING);
            // The size check counts the new envelope's encoded length plus every stored string. A
            // drive already holding 60,000 characters therefore refuses a 6,000-character
            // envelope.
            int chars = envelope.encode().length(); for (var existing : list) chars += existing.getAsString().length();
            // A full drive is skipped so the next node-group drive can take the envelope.
            if (list.size() >= 64 || chars > 65_536) continue;
            list.add(StringTag.valueOf(envelope.encode())); tag.put("nodeGroups", list);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            setChanged(); return true;
        }
        return false;
    }
    public int selectedBay() { return selectedBay; }
    public InstalledModule selected() { return bays.get(selectedBay); }
    /**
     * A bay is valid when it is in range and occupied, its provider is registered and accepts the
     * item, and the array's capability set covers everything that provider requires.
     */
    public boolean valid(int bay) {
        if (bay < 0 || bay >= BAYS) return false;
        InstalledModule module = bays.get(bay);
        return module != null && module.provider() != null && module.provider().valid(module.item())
                && nodeWorksCapabilities().containsAll(module.provider().requiredCapabilities());
    }

    public void select(int bay) {
        // Out-of-range bays, empty bays and the bay already selected are ignored. The entity is
        // marked changed only when the selection really moves.
        if (bay < 0 || bay >= BAYS || bays.get(bay) == null || selectedBay == bay) return;
        selectedBay = bay; setChanged();
    }

    public int firstEmptyBay() {
        for (int i = 0; i < BAYS; i++) if (bays.get(i) == null) return i;
        return -1;
    }

    public boolean install(ItemStack held) {
        // Blueprint media is never installed as a Module.
        if (held.getItem() instanceof BlueprintMedia) return false;
        // The provider lookup comes before the empty-stack check. Nothing changes unless every
        // condition below passes.
        OmniModuleProvider provider = OmniModules.forItem(held.getItem());
        int bay = firstEmptyBay();
        if (provider == null || bay < 0 || held.isEmpty() || !provider.valid(held)
                || !nodeWorksCapabilities().containsAll(provider.requiredCapabilities())) return false;
        // Only a single item is installed. Its copy is taken before shrink so the bay keeps one
        // item while the held stack loses one, and the new Module starts with an empty data tag.
        ItemStack one = held.copyWithCount(1);
        bays.set(bay, new InstalledModule(provider.id(), provider.schemaVersion(), one, new CompoundTag()));
        held.shrink(1); selectedBay = bay; setChanged(); return true;
    }

    public ItemStack ejectSelected() {
        InstalledModule selected = selected();
        if (selected == null) return ItemStack.EMPTY;
        // A Module with an active fabrication job stays installed.
        if (selected.data().contains("fabricationJobId")) return ItemStack.EMPTY;
        ItemStack item = selected.item();
        // Fall back to the raw saved item tag when the stack could not be parsed on load.
        if (item.isEmpty() && level != null && !selected.rawItem().isEmpty()) item = ItemStack.parseOptional(level.registryAccess(), selected.rawItem());
        if (item.isEmpty()) return ItemStack.EMPTY;
        // The bay is cleared, but selectedBay stays where it is, so it now points at an empty bay
        // until select or selectNext moves it.
        bays.set(selectedBay, null); setChanged(); return item.copy();
    }

    /** Selects and returns the next populated bay after the current one, or null if none is populated. */
    public InstalledModule selectNext() {
        // The offsets run from 1 to BAYS, so the current bay is checked last. With bay 6 selected,
        // bay 7 empty and bay 0 occupied, offset 1 tries 7 and offset 2 picks 0.
        for (int offset = 1; offset <= BAYS; offset++) {
            int candidate = (selectedBay + offset) % BAYS;
            if (bays.get(candidate) != null) { selectedBay = candidate; setChanged(); return selected(); }
        }
        return null;
    }

    /**
     * Called from the block's server-only ticker for both entity types.
     */
    public void serverTick() {
        // Legacy blocks are migrated before any Module work runs.
        if (level instanceof ServerLevel server && getBlockState().is(OmniControl.LEGACY_MODULE_ARRAY.get())) {
            ModuleArrayMigration.migrate(server, worldPosition);
            return;
        }
        // Modules work only on even game ticks. A recipe with 10 work steps therefore finishes
        // after about 20 game ticks while its output slot has room.
        if (level == null || level.getGameTime() % 2L != 0L) return;
        for (int bay = 0; bay < BAYS; bay++) {
            InstalledModule module = bays.get(bay);
            if (!valid(bay)) continue;
            ItemStack input = buffer.getStackInSlot(inputSlot(bay));
            ModuleProcessingRecipe recipe;
            // A provider that throws while looking up a recipe is treated as having no recipe,
            // which also resets the bay's job.
            try { recipe = module.provider().processingRecipe(input).orElse(null); }
            catch (RuntimeException invalidProviderRecipe) { recipe = null; }
            var data = module.data();
            boolean canWork = recipe != null && input.getCount() >= recipe.inputCount();
            if (!canWork) {
                // Without a runnable recipe the current job is reset.
                if (data.getInt("progress") != 0 || data.contains("jobSignature")) {
                    data.putInt("progress", 0);
                    data.remove("jobSignature");
                    setChanged();
                }
                continue;
            }
            ItemStack product = canWork ? recipe.output() : ItemStack.EMPTY;
            // A changed input or recipe restarts the job.
            CompoundTag signature = new CompoundTag();
            signature.put("input", input.copyWithCount(1).save(level.registryAccess(), new CompoundTag()));
            signature.put("output", product.save(level.registryAccess(), new CompoundTag()));
            signature.putInt("inputCount", recipe.inputCount());
            signature.putInt("workSteps", recipe.workSteps());
            // The input is recorded with a count of 1, so adding more of the same input does not
            // restart the job, while a different item or a changed recipe resets progress to 0.
            if (!signature.equals(data.getCompound("jobSignature"))) {
                data.put("jobSignature", signature); data.putInt("progress", 0); setChanged();
            }
            ItemStack output = buffer.getStackInSlot(outputSlot(bay));
            // The output limit is the smaller of the product's max stack size and the slot limit.
            // A product larger than that can never fit, so the bay skips without progressing.
            int outputLimit = Math.min(product.getMaxStackSize(), buffer.getSlotLimit(outputSlot(bay)));
            if (product.getCount() > outputLimit) continue;
            // For example, 60 items in the output plus a product of 8 with a limit of 64 leaves no
            // room. Progress then stays where it is instead of resetting.
            boolean room = output.isEmpty() || ItemStack.isSameItemSameComponents(output, product)
                    && output.getCount() + product.getCount() <= Math.min(output.getMaxStackSize(), outputLimit);
            if (!room) continue;
            int progress = data.getInt("progress") + 1;
            data.putInt("progress", progress);
            if (progress >= recipe.workSteps()) {
                // The stack from getStackInSlot is shrunk and then set back, so onContentsChanged
                // fires and the entity is marked changed.
                input.shrink(recipe.inputCount()); buffer.setStackInSlot(inputSlot(bay), input);
                if (output.isEmpty()) buffer.setStackInSlot(outputSlot(bay), product);
                else { output.grow(product.getCount()); buffer.setStackInSlot(outputSlot(bay), output); }
                // A finished job clears its progress and signature, so the next run records a
                // fresh signature.
                data.putInt("progress", 0); data.remove("jobSignature");
            }
            setChanged();
        }
        // This is only reached on even ticks, and every multiple of 10 is even, so hooks run on
        // ticks where bay work has also run.
        if (level instanceof ServerLevel server && level.getGameTime() % 10L == 0L) ModuleArrayHooks.tick(server, this);
    }

    /**
     * Returns an immutable set. Modules that are missing a provider or fail validation add
     * nothing.
     */
    @Override public Set<ResourceLocation> nodeWorksCapabilities() {
        Set<ResourceLocation> result = new HashSet<>();
        // Drive dependencies are independent of install order; iterate only because modules can chain.
        for (int pass = 0; pass < BAYS; pass++) {
            boolean changed = false;
            for (InstalledModule module : bays) {
                if (module == null || module.provider() == null || !module.provider().valid(module.item())) continue;
                if (!result.containsAll(module.provider().requiredCapabilities())) continue;
                changed |= result.addAll(module.provider().capabilities());
            }
            if (!changed) break;
        }
        return Set.copyOf(result);
    }

    /**
     * Applies the same test as valid(bay) but computes the capability set once for all bays.
     */
    public int validModules() {
        Set<ResourceLocation> capabilities = nodeWorksCapabilities();
        return (int)bays.stream().filter(java.util.Objects::nonNull)
                .filter(module -> module.provider() != null && module.provider().valid(module.item())
                        && capabilities.containsAll(module.provider().requiredCapabilities())).count();
    }

    @Override public boolean supportsStorageExposure() {
        for (int bay = 0; bay < BAYS; bay++) {
            // Only a valid bay whose provider opts in turns storage exposure on, and one such bay
            // is enough.
            if (valid(bay) && bays.get(bay).provider().storageExposure()) return true;
        }
        return false;
    }

    public Optional<BlockPos> controller() {
        // Returns empty off the server. On the server the endpoint lookup is left to
        // EndpointControllers.unique.
        return level instanceof ServerLevel server ? findController(server, worldPosition) : Optional.empty();
    }
    public static Optional<BlockPos> findController(ServerLevel server, BlockPos endpoint) {
        return EndpointControllers.unique(server, endpoint);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        ListTag saved = new ListTag();
        // Only occupied bays are written, each with its bay index, so empty bays leave no entry.
        for (int bay = 0; bay < BAYS; bay++) {
            InstalledModule module = bays.get(bay);
            if (module == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("bay", bay); entry.putString("moduleId", module.id().toString());
            entry.putInt("schemaVersion", module.schemaVersion());
            // When the item failed to parse, the raw tag is written back instead of an empty
            // stack, so the saved item is not lost across saves.
            entry.put("item", (module.item().isEmpty() && !module.rawItem().isEmpty()) ? module.rawItem().copy() : module.item().save(lookup, new CompoundTag())); entry.put("data", module.data().copy());
            saved.add(entry);
        }
        tag.put("modules", saved); tag.put("buffer", buffer.serializeNBT(lookup));
        tag.putInt("selectedBay", selectedBay); tag.putUUID("deviceId", deviceId);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // All bays are cleared first, so a bay missing from the list loads as empty. If two
        // entries name the same bay, the later one wins.
        for (int i = 0; i < BAYS; i++) bays.set(i, null);
        for (Tag value : tag.getList("modules", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag)value;
            int bay = entry.getInt("bay"); ResourceLocation id = ResourceLocation.tryParse(entry.getString("moduleId"));
            // Entries with an out-of-range bay or an id that cannot be parsed are dropped.
            if (bay < 0 || bay >= BAYS || id == null) continue;
            // Keep the raw item tag so an item that fails to parse is still saved and can be ejected later.
            CompoundTag rawItem = entry.getCompound("item").copy();
            ItemStack item = ItemStack.parseOptional(lookup, rawItem);
            // A missing or zero schemaVersion is read as 1.
            bays.set(bay, new InstalledModule(id, Math.max(1, entry.getInt("schemaVersion")), item, entry.getCompound("data").copy(), rawItem));
        }
        // The saved selection is clamped into 0 to 7, but it is not checked against occupancy.
        buffer.deserializeNBT(lookup, tag.getCompound("buffer")); selectedBay = Math.clamp(tag.getInt("selectedBay"), 0, BAYS - 1);
        // Without a saved device id the random UUID from construction is kept, and the entity is
        // marked changed so that id gets saved.
        if (tag.hasUUID("deviceId")) deviceId = tag.getUUID("deviceId"); else setChanged();
    }

    @Override public List<String> pickupFields() { return List.of("modules", "buffer", "selectedBay", "deviceId", "securityDeviceId"); }
    /**
     * The summary counts the entries in the saved "modules" list, which holds only occupied bays.
     */
    @Override public List<String> pickupSummary() { return List.of(pickupState().getList("modules", Tag.TAG_COMPOUND).size() + " Modules installed"); }
}
