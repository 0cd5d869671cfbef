/*
 * GameTests checking that the material processor's menu refuses changes it should not accept. Each
 * test places a processor at a fixed relative spot, puts a mock player at its centre, opens a
 * ProcessorMenu with container id 42, and then tries slot moves, clicks and select or process
 * requests. The first test revokes access through a stored security policy; the second replays a
 * stale view, a wrong container id, a closed menu and a distant player. Both assert that
 * inventories, selection and machine state are unchanged.
 */
package com.pelredex.omnicontrol.security;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.material.MaterialProcessorEntity;
import com.pelredex.omnicontrol.material.ProcessorMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("omnicontrol")
@PrefixGameTestTemplate(false)
public final class ProcessorMenuSecurityGameTests {
    /**
     * Relative to the test structure; helper.absolutePos converts it where world coordinates are
     * needed.
     */
    static final BlockPos POS = new BlockPos(1, 1, 1);

    static ServerPlayer player(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BlockPos absolute = helper.absolutePos(POS);
        player.setPos(absolute.getX() + 0.5, absolute.getY() + 0.5,
                absolute.getZ() + 0.5);
        // mayBuild is set so any refusal comes from the menu's own checks rather than the player's
        // build ability.
        player.getAbilities().mayBuild = true; return player;
    }
    static MaterialProcessorEntity machine(GameTestHelper helper) {
        helper.setBlock(POS, OmniControl.MATERIAL_PROCESSOR.get());
        return (MaterialProcessorEntity) helper.getBlockEntity(POS);
    }

    @GameTest(template = "qa_empty")
    public static void revokedSecurityBlocksAllManualMutations(GameTestHelper helper) {
        MaterialProcessorEntity machine = machine(helper);
        ServerPlayer player = player(helper);
        ProcessorMenu menu = new ProcessorMenu(42, player.getInventory(), machine.getBlockPos());
        player.containerMenu = menu;
        // The slot layout is checked first because the slot indices used below depend on it.
        helper.assertTrue(menu.slots.size() == 39, "Processor menu must expose one input, two outputs and 36 player slots");
        machine.manualInput().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 2));
        ProcessorMenu.View before = menu.currentView();
        // The policy is keyed by dimension, packed position and the machine's security device id;
        // the assertion after it confirms access is denied.
        SecurityPolicies.Key key = new SecurityPolicies.Key(
                helper.getLevel().dimension().location().toString(),
                machine.getBlockPos().asLong(), machine.securityDeviceId());
        SecurityPolicies.get(helper.getLevel()).policies.put(key,
                new SecurityPolicies.Policy(key, UUID.randomUUID(),
                        new int[] {1,2,3}, 1, 0, -1, true));
        helper.assertTrue(!SecurityService.canModify(player, machine.getBlockPos()),
                "Security fixture did not revoke access");
        // Inventory slot 0 holds 3 ingots and the input holds 2, so any moved item would change
        // one of the counts.
        player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 3));
        // Each of these calls would move items, pick up a stack or change machine state if access
        // were granted.
        menu.quickMoveStack(player, 30);
        menu.quickMoveStack(player, 0);
        menu.clicked(0, 0, ClickType.PICKUP, player);
        // The requests carry the view's own container id and revision, so only the revoked access
        // can reject them.
        menu.request(player, "select", new ProcessorMenu.Request(before.container(),
                before.revision(), before.choices().getLast().key()));
        menu.request(player, "process", new ProcessorMenu.Request(before.container(),
                before.revision(), before.selected()));
        helper.assertTrue(machine.manualInput().getStackInSlot(0).getCount() == 2
                && player.getInventory().getItem(0).getCount() == 3
                && menu.getCarried().isEmpty(), "Locked menu mutated inventories");
        helper.assertTrue(machine.idle() && menu.currentView().selected().equals(before.selected()),
                "Locked request changed selection or started processing");
        // Restores the player's own inventory menu before passing.
        player.containerMenu = player.inventoryMenu; helper.succeed();
    }

    @GameTest(template = "qa_empty")
    public static void staleWrongMenuAndOutOfRangePacketsAreRejected(GameTestHelper helper) {
        MaterialProcessorEntity machine = machine(helper);
        ServerPlayer player = player(helper);
        ProcessorMenu menu = new ProcessorMenu(42, player.getInventory(), machine.getBlockPos());
        player.containerMenu = menu;
        helper.assertTrue(menu.slots.size() == 39, "Processor menu must expose one input, two outputs and 36 player slots");
        machine.manualInput().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 2));
        // The view is captured before the input changes from 2 to 3, so its revision is out of
        // date.
        ProcessorMenu.View stale = menu.currentView();
        machine.manualInput().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 3));
        menu.request(player, "process", new ProcessorMenu.Request(stale.container(),
                stale.revision(), stale.selected()));
        helper.assertTrue(machine.idle() && machine.manualInput().getStackInSlot(0).getCount() == 3,
                "Stale inventory preview consumed input");
        ProcessorMenu.View current = menu.currentView();
        // Container id 99 does not match the open menu's 42.
        menu.request(player, "process", new ProcessorMenu.Request(99, current.revision(),
                current.selected()));
        // With the inventory menu active, this menu is no longer the player's open container.
        player.containerMenu = player.inventoryMenu;
        menu.request(player, "process", new ProcessorMenu.Request(current.container(),
                current.revision(), current.selected()));
        player.containerMenu = menu;
        helper.assertTrue(menu.slots.size() == 39, "Processor menu must expose one input, two outputs and 36 player slots");
        // Moving twenty blocks along X puts the player far from the machine.
        player.setPos(player.getX() + 20, player.getY(), player.getZ());
        menu.request(player, "process", new ProcessorMenu.Request(current.container(),
                current.revision(), current.selected()));
        menu.quickMoveStack(player, 0);
        // One assertion covers every attempt since the stale one; any that took input or started
        // work fails it.
        helper.assertTrue(machine.idle() && machine.manualInput().getStackInSlot(0).getCount() == 3,
                "Wrong/closed/distant menu accepted mutation");
        player.containerMenu = player.inventoryMenu; helper.succeed();
    }
}
