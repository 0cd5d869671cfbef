/*
 * Adds an operator-only /omni_fixture command for driving a fixed acceptance-test layout around
 * block 0 100 0. The command exists only when the JVM system property omnicontrol.dev is true. Its
 * word argument picks the operation: setup builds the layout and gives the player the parts.
 * Refill and status both need the block entities that setup placed and throw an exception without
 * them, so setup must run first in a given world. Refill then resets both chests and pauses the
 * controller program, and status reports item counts, labels and program size to chat and the log.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.network.Labels;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.LoggerFactory;

/** Registered only when {@code -Domnicontrol.dev=true} for local acceptance tests. */
public final class DevFixture {
    public static void register(RegisterCommandsEvent event) {
        // Boolean.getBoolean reads a JVM system property, not mod config; when it is absent or
        // anything but true the command is never registered and cannot be run at all.
        if (!Boolean.getBoolean("omnicontrol.dev")) return;
        event.getDispatcher().register(Commands.literal("omni_fixture")
            .requires(s -> s.hasPermission(2))
            .then(Commands.argument("operation", StringArgumentType.word()).executes(ctx -> {
                // Throws a command error when run from the console or a command block, since every
                // operation takes its level from a player.
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                ServerLevel level = player.serverLevel();
                BlockPos center = new BlockPos(0, 100, 0);
                String op = StringArgumentType.getString(ctx, "operation");
                if (op.equals("setup")) {
                    // Lays an 11 by 8 stone floor (x -5..5, z -3..4) one block below the fixture,
                    // so the row at y 100 has support and the player teleported to z 3.5 stands on
                    // it.
                    for (int x = -5; x <= 5; x++)
                        for (int z = -3; z <= 4; z++) level.setBlockAndUpdate(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState());
                    // The row runs west to east as chest, cable, controller, cable, chest; the
                    // checks below expect the chests exactly two blocks from the centre.
                    level.setBlockAndUpdate(center, OmniControl.CONTROLLER.get().defaultBlockState());
                    level.setBlockAndUpdate(center.west(), OmniControl.CABLE.get().defaultBlockState());
                    level.setBlockAndUpdate(center.east(), OmniControl.CABLE.get().defaultBlockState());
                    level.setBlockAndUpdate(center.west(2), Blocks.CHEST.defaultBlockState());
                    level.setBlockAndUpdate(center.east(2), Blocks.CHEST.defaultBlockState());
                    // Puts the player south of the controller, facing north (yaw 180) and tilted
                    // slightly down, looking at the row.
                    player.connection.teleport(0.5, 100, 3.5, 180, 25);
                    player.getInventory().add(new ItemStack(OmniControl.LABELER.get()));
                    player.getInventory().add(new ItemStack(OmniControl.CONTROLLER.get()));
                    player.getInventory().add(new ItemStack(OmniControl.CABLE.get(), 16));
                    ctx.getSource().sendSuccess(() -> Component.literal("Fixture at 0 100 0. Label west INPUT, east OUTPUT. "
                        + "Use refill then GUI Run once."), false);
                    return 1;
                }
                // Refill and status both need all three block entities; if setup has not run, or a
                // block was broken or replaced, control falls through to the exception below. The
                // west chest is INPUT and the east chest is OUTPUT.
                if (level.getBlockEntity(center.west(2)) instanceof ChestBlockEntity input
                    && level.getBlockEntity(center.east(2)) instanceof ChestBlockEntity output
                    && level.getBlockEntity(center) instanceof ControllerEntity controller) {
                    if (op.equals("refill")) {
                        // Disables the controller program before touching the chests, and marks
                        // the controller dirty so the disabled flag is saved.
                        controller.program.enabled = false; controller.setChanged();
                        // Clears both chests so counting starts from exactly 32 cobblestone and 16
                        // iron in INPUT and nothing in OUTPUT.
                        input.clearContent(); output.clearContent();
                        input.setItem(0, new ItemStack(Items.COBBLESTONE, 32));
                        input.setItem(1, new ItemStack(Items.IRON_INGOT, 16));
                        input.setChanged(); output.setChanged();
                        ctx.getSource().sendSuccess(() -> Component.literal("Refilled INPUT: 32 cobblestone, 16 iron; "
                            + "OUTPUT empty; program paused"), false);
                        return 1;
                    }
                    if (op.equals("status")) {
                        // countItem totals across all slots; after a run that moved everything,
                        // this reads INPUT cobble=0 iron=0; OUTPUT cobble=32 iron=16.
                        String result = "INPUT cobble=" + input.countItem(Items.COBBLESTONE)
                            + " iron=" + input.countItem(Items.IRON_INGOT) + "; OUTPUT cobble="
                            + output.countItem(Items.COBBLESTONE) + " iron=" + output.countItem(Items.IRON_INGOT)
                            + "; labels=" + Labels.get(level).names + "; nodes=" + controller.program.nodes.size()
                            + " edges=" + controller.program.edges.size()
                            + " enabled=" + controller.program.enabled;
                        // Logged as well as sent, so the result can also be read from the server
                        // log.
                        LoggerFactory.getLogger("OmniControlAcceptance").info(result);
                        ctx.getSource().sendSuccess(() -> Component.literal(result), false);
                        return 1;
                    }
                    // An unknown word is reported this way only once the fixture exists; without
                    // the fixture the exception below comes first.
                    ctx.getSource().sendFailure(Component.literal("Operations: setup, refill, status"));
                    return 0;
                }
                // Reached for refill, status or any other word whenever the fixture block entities
                // are missing.
                throw new IllegalArgumentException("Run setup in a disposable test world first");
            })));
    }
}
