/*
 * A container menu for a material processor block with one manual input slot, two take-only output
 * slots and the player inventory. The server builds a View snapshot in currentView and bumps
 * revision whenever the view or the slot contents change. broadcastChanges pushes the view over
 * MachineNet only when revision moved since the last send. Client requests carry the revision and
 * choice key they were based on and are dropped when either is stale, so the client must act on
 * the latest view.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.material.FeedstockKey;
import com.pelredex.omnicontrol.api.material.MaterialConversions;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.security.SecurityService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProcessorMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final MaterialProcessorEntity processor;
    private final Player player;

    /**
     * Each Choice pairs a conversion key with display text, the output item id, its material, and
     * the consumed and produced counts.
     */
    public record Choice(String key, String label, String item, String material, int consumed, int produced) {}
    public record View(int container, long revision, String input, int count, int queued, List<Choice> choices,
                       String selected, String problem, String status) {}
    public record Request(int container, long revision, String key) {}

    /**
     * Holds the key of the chosen conversion and is reset to the first offered choice when it is
     * no longer offered.
     */
    private String selected = "";
    /**
     * Holds the view JSON built with revision 0 plus the saved slot stacks, and a difference bumps
     * revision.
     */
    private String fingerprint = "";
    private long revision;
    /**
     * Starting below any reachable revision forces the first broadcast to send a view.
     */
    private long lastSentRevision = -1L;

    public ProcessorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // The client-side constructor reads the block position from the opening buffer and builds
        // the same slots.
        this(id, inventory, buffer.readBlockPos());
    }

    public ProcessorMenu(int id, Inventory inventory, BlockPos pos) {
        super(OmniControl.PROCESSOR_MENU.get(), id);
        this.pos = pos;
        this.player = inventory.player;
        // The processor is null when the block entity is missing or of another type. Detached
        // handlers then let the slots build, but stillValid is false.
        this.processor = player.level().getBlockEntity(pos) instanceof MaterialProcessorEntity p ? p : null;
        // Legacy input is advanced only on the server, before the slots are bound.
        if (processor != null && !player.level().isClientSide) processor.advanceLegacyInput();
        IItemHandlerModifiable input = processor == null ? new ItemStackHandler(1) : processor.manualInput();
        IItemHandlerModifiable output = processor == null ? new ItemStackHandler(2) : processor.manualOutput();
        // The slot order is fixed: 0 is input, 1-2 are outputs, 3-29 are inventory indices 9-35
        // and 30-38 are the hotbar. quickMoveStack depends on this order.
        addSlot(new SlotItemHandler(input, 0, 58, 64) {
            @Override public boolean mayPlace(ItemStack stack) { return canModify(player) && super.mayPlace(stack); }
            @Override public boolean mayPickup(Player p) { return canModify(p); }
        });
        for (int i = 0; i < 2; i++) {
            addSlot(new SlotItemHandler(output, i, 284, 50 + 28 * i) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player p) { return canModify(p); }
            });
        }
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, 9 + row * 9 + col, 77 + 18 * col, 185 + 18 * row));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 77 + 18 * col, 243));
    }

    public boolean canModify(Player p) {
        // On the client this always returns true, and the server repeats every check, including
        // block protection and SecurityService.
        return p.level().isClientSide || (p instanceof ServerPlayer s && s.isAlive() && !s.isSpectator()
                && s.mayBuild() && s.serverLevel().mayInteract(s, pos) && SecurityService.canModify(s, pos));
    }

    @Override public boolean stillValid(Player p) {
        // The same block entity instance must still be at pos and within 8 blocks (64 squared
        // distance).
        return processor != null && p.isAlive()
                && p.level().getBlockEntity(pos) == processor && p.distanceToSqr(pos.getCenter()) <= 64;
    }

    /**
     * Clicks from players who fail either check are ignored entirely, not only for machine slots.
     */
    @Override public void clicked(int slot, int button, ClickType type, Player p) {
        if (stillValid(p) && canModify(p)) super.clicked(slot, button, type, p);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        if (!stillValid(p) || !canModify(p) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(p)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // Machine slots move into player slots, filling from the end, and player slots move only
        // into input slot 0.
        if (index < 3) {
            if (!moveItemStackTo(stack, 3, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // Returning empty when nothing moved ends the caller's repeated quick-move loop.
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        slot.onTake(p, stack);
        return before;
    }

    public View currentView() {
        ItemStack input = processor.manualStack();
        // Choices are capped at 64. The label is the item's name when it is not a feedstock item,
        // otherwise "Pixel Fiber" or "Pixel Dust".
        List<Choice> choices = processor.manualChoices().stream().limit(64).map(c -> {
            FeedstockKey key = FeedstockItems.key(c.output());
            return new Choice(MaterialConversions.choiceKey(c),
                    key == null ? c.output().getHoverName().getString() : key.form().equals(FeedstockItems.FIBER) ? "Pixel Fiber" : "Pixel Dust",
                    BuiltInRegistries.ITEM.getKey(c.output().getItem()).toString(),
                    key == null ? "" : key.material().toString(), c.inputCount(), c.outputCount());
        }).toList();
        // Keeps the selection stable across refreshes and falls back to the first choice, or ""
        // when there are none.
        if (choices.stream().noneMatch(c -> c.key().equals(selected))) selected = choices.isEmpty() ? "" : choices.getFirst().key();
        String inputName = input.isEmpty() ? "One material at a time" : input.getHoverName().getString();
        // The revision is fixed at 0 here so that bumping the counter does not itself change the
        // fingerprint on every call.
        View next = new View(containerId, 0L, inputName, input.getCount(), processor.legacyQueuedItems(), choices,
                selected, processor.manualProblem(selected), processor.status());
        // Saved slot stacks are appended so item data not shown in the View, such as components,
        // still bumps the revision.
        StringBuilder exact = new StringBuilder(Program.JSON.toJson(next));
        for (int i = 0; i < processor.manualInput().getSlots(); i++)
            exact.append(processor.manualInput().getStackInSlot(i).saveOptional(player.level().registryAccess()));
        for (int i = 0; i < 2; i++)
            exact.append(processor.manualOutput().getStackInSlot(i).saveOptional(player.level().registryAccess()));
        String state = exact.toString();
        if (!state.equals(fingerprint)) { fingerprint = state; revision++; }
        return new View(containerId, revision, inputName, input.getCount(), processor.legacyQueuedItems(),
                choices, selected, next.problem(), next.status());
    }

    public void request(ServerPlayer p, String command, Request request) {
        // Requests are ignored unless this is the player's open menu, the player may modify it,
        // and the container id matches.
        if (p.containerMenu != this || !stillValid(p) || !canModify(p) || request == null
                || request.container() != containerId) return;
        View view = currentView();
        // Example: the client saw revision 5, the stack then changed and revision became 6, so its
        // request is dropped without a reply. The next broadcast then delivers the newer view.
        if (request.revision() != revision || view.choices().stream().noneMatch(c -> c.key().equals(request.key()))) return;
        // Selecting only stores the key, and processing requires the key to be selected already,
        // so one packet cannot run an unselected conversion.
        if (command.equals("select")) selected = request.key();
        else if (command.equals("process") && selected.equals(request.key())) {
            processor.processManual(selected);
            // The extra bump gives the view a revision the client has not seen, even if processing
            // changed nothing, so resending the same request is rejected.
            revision++;
        }
        sendView(p);
    }

    private void sendView(ServerPlayer p) {
        View view = currentView();
        PacketDistributor.sendToPlayer(p, new MachineNet.State(pos, Program.JSON.toJson(view)));
        // Recording the sent revision lets broadcastChanges skip unchanged views.
        lastSentRevision = view.revision();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (player instanceof ServerPlayer p && stillValid(p)) {
            // currentView is called for its side effect of bumping revision when the state
            // changed.
            currentView();
            if (revision != lastSentRevision) sendView(p);
        }
    }
}
