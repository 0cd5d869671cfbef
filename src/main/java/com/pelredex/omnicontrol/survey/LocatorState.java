/*
 * Holds the survey tool's per-stack state: an id, stored energy, five cells that each hold a
 * target block, an ability or nothing, and two selection cursors. Each cursor indexes into the
 * list of target cells or ability cells, not into the cell array, so cycling skips cells of other
 * kinds. read builds a fresh object from the "omniLocator" subtree of the stack's custom data, and
 * write replaces that subtree, so changes reach the stack only after write. Setting a cell through
 * cell(int, Cell) renormalizes both cursors so they stay in range.
 */
package com.pelredex.omnicontrol.survey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class LocatorState {
    public static final int CAPACITY = 100_000;
    public static final int CELLS = 5;
    public enum Kind { EMPTY, TARGET, HIGHLIGHT, BURST }
    /**
     * parameter is the highlight duration that problem checks against 20..200.
     */
    public record Cell(Kind kind, String target, int parameter) { public static Cell empty() { return new Cell(Kind.EMPTY, "", 0); } }
    /**
     * A new state gets a random id, which read replaces when one is stored, so a stack that was
     * never written shows a different id on each read.
     */
    private UUID id = UUID.randomUUID();
    private int fe;
    private int selectedTarget;
    private int selectedAbility;
    private final Cell[] cells = new Cell[CELLS];

    public LocatorState() { Arrays.fill(cells, Cell.empty()); }
    public UUID id() { return id; }
    public int fe() { return fe; }
    /**
     * Out-of-range values are clamped rather than rejected: 150_000 becomes 100_000 and -5 becomes
     * 0.
     */
    public void fe(int value) { fe = Math.clamp(value, 0, CAPACITY); }
    /**
     * Unlike the setter, this getter has no explicit check, so an index outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Cell cell(int index) { return cells[index]; }
    public void cell(int index, Cell cell) {
        if (index < 0 || index >= CELLS) throw new IndexOutOfBoundsException(index);
        cells[index] = cell; normalizeSelections();
    }
    public int selectedTarget() { return selectedTarget; }
    public int selectedAbility() { return selectedAbility; }
    public List<Integer> targets() { return indices(Kind.TARGET); }
    public List<Integer> abilities() {
        var result = new ArrayList<Integer>();
        for (int i = 0; i < CELLS; i++) if (cells[i].kind() == Kind.HIGHLIGHT || cells[i].kind() == Kind.BURST) result.add(i);
        return List.copyOf(result);
    }
    private List<Integer> indices(Kind kind) {
        var result = new ArrayList<Integer>();
        for (int i = 0; i < CELLS; i++) if (cells[i].kind() == kind) result.add(i);
        return List.copyOf(result);
    }

    public boolean valid() { return !targets().isEmpty(); }

    /**
     * Checks run in order and return the first failure: no target, then an unparseable target id,
     * then a highlight duration outside 20..200 inclusive; an empty string means no problem.
     */
    public String problem() {
        if (!valid()) return "OmniTool Survey — No target block configured";
        for (var cell : cells) if (cell.kind() == Kind.TARGET && ResourceLocation.tryParse(cell.target()) == null)
            return "OmniTool Survey — Invalid target block";
        for (var cell : cells) if (cell.kind() == Kind.HIGHLIGHT && (cell.parameter() < 20 || cell.parameter() > 200))
            return "Highlight — Duration out of range";
        return "";
    }

    /**
     * floorMod wraps both ways: with 3 targets, cursor 0 and direction -1 gives 2. With no targets
     * the cursor is left as it is.
     */
    public void cycleTarget(int direction) { var values = targets(); if (values.isEmpty()) return; selectedTarget = Math.floorMod(selectedTarget + direction, values.size()); }
    public void cycleAbility(int direction) { var values = abilities(); if (values.isEmpty()) return; selectedAbility = Math.floorMod(selectedAbility + direction, values.size()); }

    /**
     * Returns a cell index, not a cursor: for cells EMPTY, TARGET, BURST, TARGET, EMPTY the
     * targets are [1, 3], so cursor 1 gives cell 3; it returns -1 when there are none.
     */
    public int selectedTargetCell() { var values = targets(); return values.isEmpty() ? -1 : values.get(Math.floorMod(selectedTarget, values.size())); }
    public int selectedAbilityCell() { var values = abilities(); return values.isEmpty() ? -1 : values.get(Math.floorMod(selectedAbility, values.size())); }

    private void normalizeSelections() {
        // The cursor resets to 0 when its list is empty, otherwise it wraps into range.
        selectedTarget = targets().isEmpty() ? 0 : Math.floorMod(selectedTarget, targets().size());
        selectedAbility = abilities().isEmpty() ? 0 : Math.floorMod(selectedAbility, abilities().size());
    }

    public static LocatorState read(ItemStack stack) {
        var result = new LocatorState();
        // copyTag returns a copy, so edits to custom do not change the stack's stored component.
        var custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var root = custom.getCompound("omniLocator");
        // With no saved subtree the caller gets the defaults: a random id, zero energy and five
        // empty cells.
        if (root.isEmpty()) return result;
        if (root.hasUUID("id")) result.id = root.getUUID("id");
        result.fe(Math.max(0, root.getInt("fe")));
        result.selectedTarget = root.getInt("target");
        result.selectedAbility = root.getInt("ability");
        var list = root.getList("cells", Tag.TAG_COMPOUND);
        // Saved entries past the fifth are ignored, and if fewer are saved the remaining cells
        // stay empty.
        for (int i = 0; i < Math.min(CELLS, list.size()); i++) {
            var c = list.getCompound(i);
            Kind kind;
            // A blank or unknown kind name makes valueOf throw, and that cell loads as EMPTY.
            try { kind = Kind.valueOf(c.getString("kind")); } catch (Exception ex) { kind = Kind.EMPTY; }
            result.cells[i] = new Cell(kind, c.getString("target"), c.getInt("parameter"));
        }
        // Saved cursors may exceed the current list sizes, so they are wrapped here before use.
        result.normalizeSelections();
        return result;
    }

    public void write(ItemStack stack) {
        // Other keys in the stack's custom data are kept, and only "omniLocator" is replaced.
        var custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var root = new CompoundTag();
        root.putInt("schema", 1);
        root.putUUID("id", id);
        root.putInt("fe", fe);
        root.putInt("target", selectedTarget); root.putInt("ability", selectedAbility);
        var list = new ListTag();
        for (var cell : cells) {
            var c = new CompoundTag();
            c.putString("kind", cell.kind().name()); c.putString("target", cell.target());
            c.putInt("parameter", cell.parameter()); list.add(c);
        }
        root.put("cells", list); custom.put("omniLocator", root);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
    }
}
