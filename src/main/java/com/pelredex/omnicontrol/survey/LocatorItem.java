/*
 * A handheld survey tool. Shift-right-clicking a block stores it as a target in a cell of the
 * stack's LocatorState, and right-clicking spends FE to find the nearest matching block and report
 * its direction. scan checks the state, sets the cooldown and schedules one scanOne per chosen
 * target through LocatorEffects at 8-tick spacing. Each scanOne reads the stack again, charges
 * SCAN_FE, searches with nearest, draws a particle line, optionally pays for a highlight and sends
 * feedback. inventoryTick stores the state on stacks that lack it.
 */
package com.pelredex.omnicontrol.survey;

import com.pelredex.omnicontrol.OmniControl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LocatorItem extends Item {
    /**
     * Radius in blocks of the spherical search in nearest.
     */
    public static final int SCAN_RADIUS = 28;
    /**
     * FE charged for each target actually scanned; HIGHLIGHT_FE is charged on top when a highlight
     * is placed.
     */
    public static final int SCAN_FE = 800;
    public static final int HIGHLIGHT_FE = 1200;

    public LocatorItem(Properties properties) { super(properties); }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Server side only: writes the read state back when the custom data has no "omniLocator"
        // key, so a fresh stack gets its state stored.
        if (!level.isClientSide && !stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().contains("omniLocator")) LocatorState.read(stack).write(stack);
    }

    public static InteractionResult sample(UseOnContext context) {
        Player player = context.getPlayer();
        if (player != null && player.isShiftKeyDown()) {
            if (context.getLevel() instanceof ServerLevel level && player instanceof ServerPlayer serverPlayer) {
                ItemStack stack = context.getItemInHand();
                LocatorState state = LocatorState.read(stack);
                Block block = level.getBlockState(context.getClickedPos()).getBlock();
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                // Air variants, structure void and barrier cannot be sampled, and neither can a
                // block with no registry key.
                if (block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR
                        || block == Blocks.STRUCTURE_VOID || block == Blocks.BARRIER || id == null) {
                    message(serverPlayer, "Cannot sample this technical block");
                    return InteractionResult.FAIL;
                }
                // The selected target cell is preferred, otherwise the first EMPTY cell; with
                // neither, sampling fails instead of overwriting an ability cell.
                int cell = state.selectedTargetCell();
                if (cell < 0) {
                    for (int i = 0; i < LocatorState.CELLS; i++) {
                        if (state.cell(i).kind() == LocatorState.Kind.EMPTY) { cell = i; break; }
                    }
                }
                if (cell < 0) {
                    message(serverPlayer, "Select a target cell before sampling; abilities were preserved");
                    return InteractionResult.FAIL;
                }
                state.cell(cell, new LocatorState.Cell(
                        LocatorState.Kind.TARGET, id.toString(), 0));
                state.write(stack);
                message(serverPlayer, "TARGET ACQUIRED · " + block.getName().getString()
                        + " (temporary; docking restores graph loadout)");
                level.sendParticles(ParticleTypes.END_ROD, context.getClickedPos().getX() + 0.5,
                        context.getClickedPos().getY() + 0.5, context.getClickedPos().getZ() + 0.5,
                        8, 0.35, 0.35, 0.35, 0.01);
                level.playSound(null, context.getClickedPos(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.35F, 1.7F);
            }
            // Without shift the method returns PASS so other handling proceeds; on the client it
            // returns success without changing anything.
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server scans; both sides return success so the use counts as handled.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) scan(serverPlayer, stack);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    public static void scan(ServerPlayer player, ItemStack stack) {
        LocatorState state = LocatorState.read(stack);
        String problem = state.problem();
        if (!problem.isEmpty()) { message(player, problem); return; }
        // This only checks that enough FE exists for the first target; each scanOne checks again
        // before charging.
        if (state.fe() < SCAN_FE) { message(player, "OmniTool Survey — No FE"); return; }
        if (player.getCooldowns().isOnCooldown(OmniControl.OMNI_TOOL.get())) return;
        List<Integer> targets = state.targets();
        int selected = state.selectedTargetCell();
        // With no selected target, the scan ends silently after the cooldown check.
        if (selected < 0) return;
        int abilityCell = state.selectedAbilityCell();
        LocatorState.Cell ability = abilityCell < 0 ? LocatorState.Cell.empty() : state.cell(abilityCell);
        // A highlight ability's parameter is its duration in ticks; 0 means no highlight is
        // placed.
        int highlightTicks = ability.kind() == LocatorState.Kind.HIGHLIGHT ? ability.parameter() : 0;
        // A burst borrows the duration of the first loaded highlight ability
        if (ability.kind() == LocatorState.Kind.BURST) {
            for (int cell : state.abilities()) {
                if (state.cell(cell).kind() == LocatorState.Kind.HIGHLIGHT) {
                    highlightTicks = state.cell(cell).parameter();
                    break;
                }
            }
        }
        // The selected target always goes first; a burst adds up to two other target cells in the
        // order targets() lists them.
        List<Integer> order = new ArrayList<>();
        order.add(selected);
        if (ability.kind() == LocatorState.Kind.BURST) {
            for (int cell : targets) {
                if (cell != selected && order.size() < 3) order.add(cell);
            }
        }
        // One target gives max(12, 12) = 12 ticks; three give 3*8+4 = 28, which covers the scans
        // delayed by 0, 8 and 16 ticks.
        player.getCooldowns().addCooldown(OmniControl.OMNI_TOOL.get(), Math.max(12, order.size() * 8 + 4));
        // highlightTicks is reassigned above, so the lambda needs this unchanged copy.
        int duration = highlightTicks;
        for (int i = 0; i < order.size(); i++) {
            int index = order.get(i);
            // The target id is captured now, so a delayed scan is skipped if the cell was changed
            // or cleared before it runs.
            String expected = state.cell(index).target();
            int delay = i * 8;
            LocatorEffects.schedule(player.serverLevel(), delay,
                    () -> scanOne(player, stack, index, expected, duration));
        }
    }

    private static void scanOne(ServerPlayer player, ItemStack stack, int index,
                                String expected, int highlightTicks) {
        // The stack is checked again because the player may have died or the stack may no longer
        // hold the tool when the delay ends.
        if (!player.isAlive() || !stack.is(OmniControl.OMNI_TOOL.get())) return;
        LocatorState state = LocatorState.read(stack);
        if (state.fe() < SCAN_FE) { message(player, "OmniTool Survey — No FE"); return; }
        LocatorState.Cell cell = state.cell(index);
        if (cell.kind() != LocatorState.Kind.TARGET || !cell.target().equals(expected)) return;
        ResourceLocation id = ResourceLocation.tryParse(cell.target());
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            message(player, "OmniTool Survey — Target unavailable");
            return;
        }
        // FE is charged before the search, so a miss still costs SCAN_FE.
        state.fe(state.fe() - SCAN_FE);
        state.write(stack);
        BlockPos found = nearest(player.serverLevel(), player.blockPosition(),
                BuiltInRegistries.BLOCK.get(id));
        if (found == null) {
            String name = BuiltInRegistries.BLOCK.get(id).getName().getString();
            message(player, "NO TARGET IN RANGE · " + name);
            PacketDistributor.sendToPlayer(player,
                    new LocatorNet.ScanFeedback(name, "OUT OF RANGE", false));
            player.serverLevel().playSound(null, player.blockPosition(),
                    SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.35F, 0.55F);
            return;
        }
        // The line starts half a block in front of the eyes; 11 particles spaced 0.58 apart reach
        // about 6.4 blocks toward the block centre.
        Vec3 origin = player.getEyePosition().add(player.getLookAngle().scale(0.5));
        Vec3 target = Vec3.atCenterOf(found);
        Vec3 delta = target.subtract(origin).normalize();
        ServerLevel level = player.serverLevel();
        for (int i = 1; i <= 11; i++) {
            Vec3 p = origin.add(delta.scale(i * 0.58));
            level.sendParticles(player, ParticleTypes.END_ROD,
                    true, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.4F, 1.2F);
        // A highlight is placed only when enough FE remains after the scan charge.
        if (highlightTicks > 0 && state.fe() >= HIGHLIGHT_FE) {
            state.fe(state.fe() - HIGHLIGHT_FE);
            state.write(stack);
            LocatorEffects.highlight(player, found, highlightTicks);
        }
        String name = BuiltInRegistries.BLOCK.get(id).getName().getString();
        message(player, "SIGNAL · " + name);
        PacketDistributor.sendToPlayer(player,
                new LocatorNet.ScanFeedback(name, bearing(player, found), true));
    }

    /**
     * yaw uses the game's convention, in which 0 faces +z. The relative angle is wrapped into
     * [-180, 180]: within 25° is AHEAD, beyond 155° is BEHIND, and positive is RIGHT. Example:
     * facing yaw 0 with the target at dx=+10, dz=0, yaw is atan2(-10, 0) = -90, so the result is
     * LEFT. A height difference beyond 4 blocks adds UP or DOWN.
     */
    private static String bearing(ServerPlayer player, BlockPos target) {
        double dx = target.getX() + 0.5 - player.getX();
        double dz = target.getZ() + 0.5 - player.getZ();
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = Math.IEEEremainder(yaw - player.getYRot(), 360.0);
        String horizontal = Math.abs(relative) < 25.0 ? "AHEAD"
                : Math.abs(relative) > 155.0 ? "BEHIND" : relative > 0.0 ? "RIGHT" : "LEFT";
        int dy = target.getY() - player.blockPosition().getY();
        return horizontal + (dy > 4 ? " · UP" : dy < -4 ? " · DOWN" : "");
    }

    /**
     * Walks the cube around center but counts only blocks within the sphere, and skips any column
     * whose chunk is not loaded. best starts just past r², and the strict comparison keeps the
     * first block found among equal distances, so ties go to the lowest dx, then dz, then dy. The
     * result is null when nothing matches.
     */
    static BlockPos nearest(ServerLevel level, BlockPos center, Block target) {
        BlockPos closest = null;
        int best = SCAN_RADIUS * SCAN_RADIUS + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
            if (level.getChunkSource().getChunkNow((center.getX() + dx) >> 4, (center.getZ() + dz) >> 4) == null) continue;
            for (int dy = -SCAN_RADIUS; dy <= SCAN_RADIUS; dy++) {
                int dist = dx * dx + dy * dy + dz * dz;
                if (dist >= best || dist > SCAN_RADIUS * SCAN_RADIUS) continue;
                cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                if (!level.isOutsideBuildHeight(cursor) && level.getBlockState(cursor).getBlock() == target) {
                    // cursor is reused for every position, so the hit has to be copied.
                    best = dist; closest = cursor.immutable();
                }
            }
        }
        return closest;
    }

    static void message(ServerPlayer player, String text) {
        // true sends the text to the action bar instead of the chat.
        player.displayClientMessage(Component.literal(text), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        LocatorState state = LocatorState.read(stack);
        lines.add(Component.literal("FE " + state.fe() + " / 100000"));
        lines.add(Component.literal("Shift + right-click block: sample"));
        lines.add(Component.literal("Right-click: directional scan"));
        lines.add(Component.literal("Shift + wheel: target · Ctrl + wheel: ability"));
        // Any problem from the state is listed after the usage hints.
        if (!state.problem().isEmpty()) lines.add(Component.literal(state.problem()));
    }
}
