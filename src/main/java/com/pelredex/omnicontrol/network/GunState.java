/*
 * Keeps a labelling gun's sequence settings, active label list and controller binding in one
 * compound inside the item stack's custom data. Each mutating helper reads a fresh state from the
 * stack, changes it and writes it back. write validates first, so out-of-range values throw before
 * anything is stored. bind and boundNetwork both demand a ControllerEntity in a loaded chunk whose
 * CableNetwork reports no errors, and requireTarget adds a boundary check on top. apply turns the
 * current sequence value into a label on a position and advances the counter only when that label
 * was newly added.
 */
package com.pelredex.omnicontrol.network;

import com.pelredex.omnicontrol.ControllerEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class GunState {
    private static final String KEY = "omnicontrol_gun";
    /**
     * With the defaults base "Hive " and next 1, current() yields "Hive 1".
     */
    public String base = "Hive ";
    public long next = 1;
    public int step = 1;
    public boolean armed;
    public boolean quick;
    public List<String> activeLabels = new ArrayList<>();
    public String boundDimension = "";
    public BlockPos boundController;

    /**
     * A blank dimension counts as unbound even when a position is present.
     */
    public boolean isBound() { return boundController != null && !boundDimension.isBlank(); }
    public void copyBindingFrom(GunState other) { boundDimension = other.boundDimension; boundController = other.boundController; }

    /**
     * Joins base and counter, then trims and checks them through Labels.normalized, which throws
     * past 32 characters or on disallowed characters. For example, base "Hive " and next 12 give
     * "Hive 12".
     */
    public String current() {
        return Labels.normalized(base + next);
    }

    public void validate() {
        // A base of 28 characters plus a nine-digit counter can still exceed the 32-character
        // label limit; the current() call below catches that.
        if (base == null || base.length() > 28 || next < 0 || next > 999_999_999 || step < 1 || step > 1_000_000) {
            throw new IllegalArgumentException("Invalid sequence settings");
        }
        // Comparing the list size with the size of a HashSet built from it detects duplicate
        // labels.
        if (activeLabels == null || activeLabels.size() > 16 || new HashSet<>(activeLabels).size() != activeLabels.size()) {
            throw new IllegalArgumentException("Invalid active labels");
        }
        for (var label : activeLabels) {
            // Each stored label must already be in trimmed, valid form, because normalized(label)
            // has to return it unchanged.
            if (label == null || !label.equals(Labels.normalized(label)) || label.isEmpty()) {
                throw new IllegalArgumentException("Invalid active label");
            }
        }
        // Called only for its exception when base plus counter do not form a valid label.
        current();
        // The middle test is (boundController == null) != boundDimension.isEmpty(), so exactly one
        // of the two being set is rejected. A non-empty dimension must also parse as a resource
        // location.
        if (boundDimension == null || boundController == null != boundDimension.isEmpty()
                || (!boundDimension.isEmpty() && ResourceLocation.tryParse(boundDimension) == null)) {
            throw new IllegalArgumentException("Invalid controller binding");
        }
    }

    public static GunState read(ItemStack stack) {
        var state = new GunState();
        // copyTag works on a copy, so reading never alters the stack.
        var root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stack without the key gets the defaults, step 1 included.
        if (!root.contains(KEY)) return state;
        // Missing fields in a present compound read as 0, "" or false. A step of 0 read this way
        // is later rejected by validate.
        var tag = root.getCompound(KEY);
        state.base = tag.getString("base");
        state.next = tag.getLong("next");
        state.step = tag.getInt("step");
        state.armed = tag.getBoolean("armed");
        state.quick = tag.getBoolean("quick");
        if (tag.contains("active_labels", Tag.TAG_LIST)) {
            for (Tag value : tag.getList("active_labels", Tag.TAG_STRING)) {
                // Reading keeps at most 16 labels but does not drop duplicates; validate rejects
                // those on the next write.
                if (state.activeLabels.size() < 16) state.activeLabels.add(value.getAsString());
            }
        }
        // The binding is restored only when both entries exist with the expected tag types.
        if (tag.contains("bound_dimension", Tag.TAG_STRING) && tag.contains("bound_controller", Tag.TAG_LONG)) {
            state.boundDimension = tag.getString("bound_dimension");
            state.boundController = BlockPos.of(tag.getLong("bound_controller"));
        }
        return state;
    }

    public static void write(ItemStack stack, GunState state) {
        state.validate();
        // Other keys in the stack's custom data survive, because only KEY is replaced.
        var root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var tag = new CompoundTag();
        tag.putString("base", state.base);
        tag.putLong("next", state.next);
        tag.putInt("step", state.step);
        tag.putBoolean("armed", state.armed);
        tag.putBoolean("quick", state.quick);
        var list = new ListTag();
        state.activeLabels.forEach(label -> list.add(StringTag.valueOf(label)));
        tag.put("active_labels", list);
        root.put(KEY, tag);
        // An unbound state writes no binding entries, and the whole compound is rebuilt, so any
        // earlier binding is dropped.
        if (state.isBound()) {
            tag.putString("bound_dimension", state.boundDimension);
            tag.putLong("bound_controller", state.boundController.asLong());
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static void bind(ItemStack stack, ServerLevel level, BlockPos controller) {
        if (!level.hasChunkAt(controller)
                || !(level.getBlockEntity(controller) instanceof ControllerEntity)) {
            throw new IllegalArgumentException("Bind to an Omni Controller");
        }
        // The network is built only to check its errors; the first error message becomes the
        // exception text.
        var preview = new CableNetwork(level, controller);
        if (!preview.errors.isEmpty()) throw new IllegalArgumentException(preview.errors.getFirst());
        var state = read(stack);
        // The dimension is kept as its resource-location string, and boundNetwork compares it
        // against the level as a plain string.
        state.boundDimension = level.dimension().location().toString();
        state.boundController = controller.immutable();
        write(stack, state);
    }

    /**
     * Checks run in a fixed order: bound at all, same dimension, chunk loaded, controller entity
     * present, network free of errors. The first failure throws with its own message.
     */
    public static CableNetwork boundNetwork(ItemStack stack, ServerLevel level) {
        var state = read(stack);
        if (!state.isBound()) throw new IllegalArgumentException("Bind OmniTool in Controller Configure.");
        if (!state.boundDimension.equals(level.dimension().location().toString())) {
            throw new IllegalArgumentException("Bound controller is in another dimension");
        }
        if (!level.hasChunkAt(state.boundController)) throw new IllegalArgumentException("Bound controller chunk is not loaded");
        if (!(level.getBlockEntity(state.boundController) instanceof ControllerEntity)) {
            throw new IllegalArgumentException("Bound controller is missing; bind the gun again");
        }
        var network = new CableNetwork(level, state.boundController);
        if (!network.errors.isEmpty()) throw new IllegalArgumentException(network.errors.getFirst());
        return network;
    }

    public static CableNetwork requireTarget(ItemStack stack, ServerLevel level, BlockPos target) {
        var network = boundNetwork(stack, level);
        // The target must be inside the network's boundary set, not just anywhere in the level.
        if (!network.boundary.contains(target)) {
            throw new IllegalArgumentException("Device is not on this gun's bound controller network");
        }
        return network;
    }

    public static void replaceActive(ItemStack stack, Collection<String> labels) {
        var state = read(stack);
        // The LinkedHashSet drops repeats and keeps first-seen order, so ["A", "B", "A"] becomes
        // ["A", "B"]. Labels are not normalized here, so unnormalized or more than 16 labels make
        // write throw.
        state.activeLabels = new ArrayList<>(new LinkedHashSet<>(labels));
        write(stack, state);
    }

    public static void clearActive(ItemStack stack) {
        var state = read(stack);
        state.activeLabels.clear();
        write(stack, state);
    }

    public static boolean apply(Labels labels, BlockPos pos, ItemStack gun) {
        var state = read(gun);
        // Validation runs before any change, so a corrupt stored state fails without labelling
        // anything.
        state.validate();
        if (!state.armed) throw new IllegalArgumentException("Arm a sequence first");
        // The counter is advanced before labelling so the limit is refused up front. For example,
        // next 999,999,998 with step 5 gives 1,000,000,003, which is refused.
        long following = Math.addExact(state.next, state.step);
        if (following > 999_999_999) throw new IllegalArgumentException("Sequence counter limit reached");
        // When the position already carries the label, add returns false, and the counter and
        // stack stay unchanged.
        if (!labels.add(pos, state.current())) return false;
        state.next = following;
        write(gun, state);
        return true;
    }
}
