/*
 * Runs Program graphs on one shared controller and checks what they do to the world: chest
 * contents, cable and lamp signals, status lines, variables and the debug log. buildNetwork places
 * the controller, its cables, two chests, a redstone block and a lamp once, then labels each
 * device with the player's tools. Every test calls it first, and it only rebuilds or relabels what
 * is missing. Tests build graphs with the add, pipeline and other helpers, store them with save,
 * and run them with game ticks or with runOnce for a single pass. cleanUp saves an empty program
 * and clears channels, pending pulses and the lamp cable's signal, so the next test starts from
 * rest.
 */
package com.pelredex.omnicontrol.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.Play;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniCableBlock;
import com.pelredex.omnicontrol.OmniControl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Events, branches, logic, numbers, variables, queries and redstone in the controller's program, run on game ticks. */
class ControlFlowTest {
    /**
     * Every test reuses this one controller, so without cleanUp the graphs, channels and pulses
     * left by one test would reach the next.
     */
    private static final BlockPos CONTROLLER = new BlockPos(630, 100, -630);
    private static final BlockPos INPUT = CONTROLLER.west(2);
    private static final BlockPos OUTPUT = CONTROLLER.east(2);
    /**
     * The redstone block two blocks north gives a full-strength signal. It is labeled POWER and,
     * as the endpoint test shows, is not a redstone receiver.
     */
    private static final BlockPos POWER = CONTROLLER.north(2);
    /**
     * A network cable directly on the controller. The lamp sits on top of it and reads its signal,
     * which is why an output to LAMP works on the DOWN side and not on UP.
     */
    private static final BlockPos LAMP_CABLE = CONTROLLER.above();
    private static final BlockPos LAMP = CONTROLLER.above(2);

    @AfterEach
    void cleanUp() {
        hold(ItemStack.EMPTY);
        closeScreens();
        // Before any test has built the network there is no controller and nothing to reset.
        if (controller() == null) return;
        // An empty program stops whatever graph the test left enabled.
        save(new Program());
        // Channels and pending pulses live on the controller apart from the graph, so they are
        // cleared too; otherwise a 30-tick pulse could still drive the lamp in the next test.
        controller().signalChannels.clear();
        controller().pulseDue.clear();
        ServerLevel level = GameLauncher.level();
        // The cable's SIGNAL state keeps the last strength written, so it is set back to 0 to
        // leave the lamp dark.
        if (level.getBlockState(LAMP_CABLE).is(OmniControl.CABLE.get()))
            level.setBlockAndUpdate(LAMP_CABLE, level.getBlockState(LAMP_CABLE).setValue(OmniCableBlock.SIGNAL, 0));
    }

    // ---- one test per job ----

    @Test
    void redstonePowerOnALabeledDeviceGatesAMove() {
        buildNetwork();
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32));
        chest(OUTPUT).clearContent();
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node power = add(graph, "redstone_input");
        // inventoryLabel names the labeled device that the Redstone Input reads.
        power.inventoryLabel = "POWER";
        Program.Node gate = add(graph, "if");
        Program.Node move = pipeline(graph, "all");
        graph.connect(tick.id, "then", gate.id, "exec");
        graph.connect(power.id, "powered", gate.id, "condition");
        graph.connect(gate.id, "true", move.id, "exec");
        graph.enabled = true;
        save(graph);

        // Twenty ticks give the Program Tick event time to run the gated Move, which carries all
        // 32 cobblestone.
        GameLauncher.tick(20);
        assertEquals(32, count(OUTPUT, Items.COBBLESTONE), "powered: the If lets the Move run");

        // The redstone block is broken inside try so the finally can place it back and relabel it
        // even when the assertion fails, since other tests read POWER.
        try {
            GameLauncher.breakBlock(POWER);
            fill(INPUT, new ItemStack(Items.COBBLESTONE, 32));
            // With no power for 40 ticks the If keeps taking its false branch, so the refilled
            // input keeps all 32.
            GameLauncher.tick(40);
            assertEquals(32, count(INPUT, Items.COBBLESTONE), "without the power the Move stays shut");
        } finally {
            buildNetwork();
        }
    }

    @Test
    void redstoneOutputToALampDrivesTheCableTheLampReads() {
        buildNetwork();
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node strength = add(graph, "number");
        strength.numberValue = 9;
        Program.Node out = add(graph, "redstone_output");
        out.inventoryLabel = "LAMP";
        graph.connect(tick.id, "then", out.id, "exec");
        graph.connect(strength.id, "value", out.id, "strength");
        graph.enabled = true;
        save(graph);
        GameLauncher.tick(20);

        ServerLevel level = GameLauncher.level();
        // getSignal on the cable's UP side is what the lamp above it sees.
        assertEquals(9, level.getSignal(LAMP_CABLE, Direction.UP), "the lamp's cable gives the program's strength");
        assertTrue(level.getBlockState(LAMP).getValue(RedstoneLampBlock.LIT), "the lamp reads the cable through getSignal");

        // The same graph object is edited and saved again; the output now writes 0, and the lamp
        // goes off within 25 ticks.
        strength.numberValue = 0;
        save(graph);
        GameLauncher.tick(25);
        assertEquals(0, level.getSignal(LAMP_CABLE, Direction.UP));
        assertFalse(level.getBlockState(LAMP).getValue(RedstoneLampBlock.LIT));
    }

    @Test
    void aPulseOnAChannelHoldsTheLampForItsTicksThenEnds() {
        buildNetwork();
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node once = add(graph, "once");
        Program.Node pulse = add(graph, "pulse_signal");
        pulse.channelName = "door";
        pulse.numberValue = 12;
        pulse.pulseTicks = 30;
        Program.Node read = add(graph, "read_signal");
        read.channelName = "door";
        Program.Node out = add(graph, "redstone_output");
        out.inventoryLabel = "LAMP";
        graph.connect(tick.id, "then", once.id, "exec");
        graph.connect(once.id, "then", pulse.id, "exec");
        // The output runs on every tick, not only on the first, so it keeps copying the channel's
        // current level; that is how the lamp goes off when the pulse ends.
        graph.connect(tick.id, "then", out.id, "exec");
        graph.connect(read.id, "signal", out.id, "signal");
        graph.enabled = true;
        save(graph);

        ServerLevel level = GameLauncher.level();
        // Steps up to 25 single ticks until the first run lights the cable, so the later waits are
        // measured from the pulse's start.
        for (int i = 0; i < 25 && level.getSignal(LAMP_CABLE, Direction.UP) == 0; i++) GameLauncher.tick(1);
        assertEquals(12, level.getSignal(LAMP_CABLE, Direction.UP), "the first run pulses the channel and the output reads it");
        GameLauncher.tick(20);
        // Counted from the first lit tick, the 30-tick pulse lasts past +20 and is over by +40.
        // Once has already fired, so the pulse is not started again.
        assertEquals(12, level.getSignal(LAMP_CABLE, Direction.UP), "20 ticks later the 30-tick pulse still holds, and Once did not re-arm it");
        GameLauncher.tick(20);
        assertEquals(0, level.getSignal(LAMP_CABLE, Direction.UP), "the pulse has ended");
        GameLauncher.tick(5);
        // Five more ticks let the lamp update after the cable drops.
        assertFalse(level.getBlockState(LAMP).getValue(RedstoneLampBlock.LIT));
    }

    @Test
    void everyIntervalInSecondsFiresEachPeriodAndCountsIntoAVariable() {
        buildNetwork();
        Program graph = new Program();
        // A NUMBER variable named count that starts at 0; the get and set nodes made by
        // variableNode refer to it by that name.
        graph.variables.add(new Program.Variable("count", Program.VariableType.NUMBER, 0, false));
        Program.Node every = add(graph, "every_interval");
        // 2 seconds is 40 game ticks, the spacing checked below.
        every.interval = 2;
        every.intervalUnit = Program.IntervalUnit.SECONDS;
        Program.Node get = variableNode(graph, "get_variable");
        Program.Node one = add(graph, "number");
        one.numberValue = 1;
        Program.Node plus = add(graph, "add");
        Program.Node set = variableNode(graph, "set_variable");
        Program.Node log = add(graph, "debug");
        log.debugLabel = "count";
        graph.connect(every.id, "then", set.id, "exec");
        graph.connect(get.id, "value", plus.id, "a");
        graph.connect(one.id, "value", plus.id, "b");
        // Set stores get + 1, so each firing adds exactly one.
        graph.connect(plus.id, "value", set.id, "value");
        graph.connect(set.id, "then", log.id, "exec");
        // The Debug runs after Set, so its get reads the new value, and the last line logged
        // equals the final count.
        graph.connect(get.id, "value", log.id, "number");
        graph.enabled = true;
        save(graph);

        List<Long> fired = new ArrayList<>();
        long last = 0;
        // Over 200 ticks a 40-tick period fires at least four times even if the first firing comes
        // late; each change is stamped with the game time at which it was seen.
        for (int i = 0; i < 200; i++) {
            GameLauncher.tick(1);
            long now = controller().numberVariables.getOrDefault("count", 0L);
            if (now != last) {
                assertEquals(last + 1, now, "one firing adds one");
                fired.add(GameLauncher.level().getGameTime());
                last = now;
            }
        }
        assertTrue(fired.size() >= 4, "fired at " + fired);
        // Each pair of neighbouring firings must be exactly 40 ticks apart.
        for (int i = 1; i < fired.size(); i++) assertEquals(40, fired.get(i) - fired.get(i - 1), "2 seconds apart: " + fired);
        assertEquals("count: " + last, controller().debugHistory.peekLast());
    }

    @Test
    void countItemsQueryAndArithmeticTopTheOutputUpToTen() {
        buildNetwork();
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 32));
        fill(OUTPUT, new ItemStack(Items.COBBLESTONE, 3));
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node move = pipeline(graph, "exact");
        // byKind finds the EXACT filter node that pipeline added, so its item id can be set.
        Program.Node exact = byKind(graph, Program.Kind.EXACT);
        exact.value = "minecraft:cobblestone";
        Program.Node counted = add(graph, "count_items");
        counted.inventoryLabel = "OUTPUT";
        Program.Node ten = add(graph, "number");
        ten.numberValue = 10;
        Program.Node below = add(graph, "compare");
        below.compareOp = Program.CompareOp.LT;
        Program.Node gate = add(graph, "if");
        Program.Node missing = add(graph, "subtract");
        // The filter also feeds Count Items, so only the cobblestone in OUTPUT is counted.
        graph.connect(exact.id, "filter", counted.id, "filter");
        graph.connect(counted.id, "value", below.id, "a");
        graph.connect(ten.id, "value", below.id, "b");
        graph.connect(tick.id, "then", gate.id, "exec");
        graph.connect(below.id, "value", gate.id, "condition");
        graph.connect(gate.id, "true", move.id, "exec");
        graph.connect(ten.id, "value", missing.id, "a");
        graph.connect(counted.id, "value", missing.id, "b");
        // Worked through: OUTPUT holds 3, 3 < 10 opens the If, and the Move's amount is 10 - 3 =
        // 7, leaving 10 in OUTPUT and 32 - 7 = 25 in INPUT. On later ticks 10 < 10 is false and
        // nothing more moves.
        graph.connect(missing.id, "value", move.id, "amount");
        graph.enabled = true;
        save(graph);

        GameLauncher.tick(40);
        assertEquals(10, count(OUTPUT, Items.COBBLESTONE), "the Move's amount is 10 minus what the output holds");
        assertEquals(25, count(INPUT, Items.COBBLESTONE), "once at 10 the Compare closes the If");
    }

    // ---- rules the jobs rest on ----

    @Test
    void sequenceRunsDepthFirstInOrderIfTakesItsBranchAndOnceResetOnlyRearms() {
        buildNetwork();
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node sequence = add(graph, "sequence");
        Program.Node yes = add(graph, "boolean");
        yes.booleanValue = true;
        Program.Node not = add(graph, "not");
        Program.Node and = add(graph, "and");
        // Left at its default, which the OR below takes as false.
        Program.Node no = add(graph, "boolean");
        Program.Node or = add(graph, "or");
        Program.Node branch = add(graph, "if");
        Program.Node whenTrue = debug(graph, "true");
        Program.Node whenFalse = debug(graph, "false");
        Program.Node once = add(graph, "once");
        Program.Node onceLog = debug(graph, "once");
        Program.Node second = debug(graph, "second");
        Program.Node orBranch = add(graph, "if");
        Program.Node orTrue = debug(graph, "or");
        graph.connect(tick.id, "then", sequence.id, "exec");
        // then_0: If (true AND NOT true) -> false -> Once -> "once"
        graph.connect(sequence.id, "then_0", branch.id, "exec");
        graph.connect(yes.id, "value", not.id, "value");
        graph.connect(yes.id, "value", and.id, "a");
        graph.connect(not.id, "value", and.id, "b");
        graph.connect(and.id, "value", branch.id, "condition");
        graph.connect(branch.id, "true", whenTrue.id, "exec");
        graph.connect(branch.id, "false", whenFalse.id, "exec");
        graph.connect(whenFalse.id, "then", once.id, "exec");
        graph.connect(once.id, "then", onceLog.id, "exec");
        // then_1: "second", then If (false OR true) -> "or" -> Once's reset
        graph.connect(sequence.id, "then_1", second.id, "exec");
        graph.connect(second.id, "then", orBranch.id, "exec");
        graph.connect(no.id, "value", or.id, "a");
        graph.connect(yes.id, "value", or.id, "b");
        graph.connect(or.id, "value", orBranch.id, "condition");
        graph.connect(orBranch.id, "true", orTrue.id, "exec");
        save(graph);

        runOnce(CONTROLLER);
        runOnce(CONTROLLER);
        // Run one: then_0 sends the If to false, logs false, passes Once and logs once, then
        // then_1 logs second and or. Run two repeats all of that except once, because Once has
        // fired. Each Sequence branch therefore finishes its whole subtree before the next branch
        // starts.
        assertEquals(List.of("false", "once", "second", "or", "false", "second", "or"), debugLines(),
                "Sequence finishes its first branch's subtree first; Once blocks its second run");

        // Reset is wired only after the first two runs, and the re-save does not clear Once's
        // fired state.
        graph.connect(orTrue.id, "then", once.id, "reset");
        save(graph);
        runOnce(CONTROLLER);
        runOnce(CONTROLLER);
        // Run one: Once is still fired, so there is no once line, and or fires the reset. Run two:
        // Once passes again and logs once.
        assertEquals(List.of("false", "second", "or", "false", "once", "second", "or"), debugLines(),
                "Once stays fired across a save; a reset re-arms it without running its Then");
    }

    @Test
    void aFailingStepReportsAndSkipsItsChildrenWhileTheRunGoesOnUntilTheBudgetEnds() {
        buildNetwork();
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node sequence = add(graph, "sequence");
        // Four outputs give then_0 to then_3: one per failure case and one for the arithmetic.
        sequence.sequenceOutputs = new ArrayList<>(List.of(0, 1, 2, 3));
        graph.connect(tick.id, "then", sequence.id, "exec");

        Program.Node divided = debug(graph, "divided");
        // Dividing 7 by 0 fails the Debug that reads it, so its Then child skipped is never
        // reached.
        Program.Node quotient = arithmetic(graph, "divide", 7, 0);
        graph.connect(quotient.id, "value", divided.id, "number");
        Program.Node skipped = debug(graph, "skipped");
        graph.connect(divided.id, "then", skipped.id, "exec");
        graph.connect(sequence.id, "then_0", divided.id, "exec");

        Program.Node big = add(graph, "number");
        // Long.MAX_VALUE times 2 does not fit in a long, so the multiply reports an overflow
        // instead of wrapping.
        big.numberValue = Long.MAX_VALUE;
        Program.Node product = add(graph, "multiply");
        product.numberValue = 2;
        graph.connect(big.id, "value", product.id, "a");
        Program.Node overflow = debug(graph, "overflow");
        graph.connect(product.id, "value", overflow.id, "number");
        graph.connect(sequence.id, "then_1", overflow.id, "exec");

        Program.Node first = add(graph, "add");
        Program.Node back = add(graph, "add");
        graph.connect(first.id, "value", back.id, "a");
        // Each add reads the other's value, so evaluating either loops back to itself and is
        // reported as a data cycle.
        graph.connect(back.id, "value", first.id, "a");
        Program.Node cycle = debug(graph, "cycle");
        graph.connect(first.id, "value", cycle.id, "number");
        graph.connect(sequence.id, "then_2", cycle.id, "exec");

        // (6 * 7 - 7 / 2) clamped to 0..38, then min/max with 40 and 1
        Program.Node difference = add(graph, "subtract");
        graph.connect(arithmetic(graph, "multiply", 6, 7).id, "value", difference.id, "a");
        graph.connect(arithmetic(graph, "divide", 7, 2).id, "value", difference.id, "b");
        Program.Node clamp = add(graph, "clamp");
        // Only value and min are wired, and the result of 38 shows numberValue acting as the upper
        // bound. Traced: 42 - 3 = 39, clamped to 38; min with 40 stays 38; max with 1 stays 38.
        clamp.numberValue = 38;
        graph.connect(difference.id, "value", clamp.id, "value");
        graph.connect(number(graph, 0).id, "value", clamp.id, "min");
        Program.Node minimum = add(graph, "minimum");
        minimum.numberValue = 40;
        graph.connect(clamp.id, "value", minimum.id, "a");
        Program.Node maximum = add(graph, "maximum");
        maximum.numberValue = 1;
        graph.connect(minimum.id, "value", maximum.id, "a");
        Program.Node result = debug(graph, "result");
        graph.connect(maximum.id, "value", result.id, "number");
        graph.connect(sequence.id, "then_3", result.id, "exec");
        save(graph);
        runOnce(CONTROLLER);

        List<String> status = controller().status;
        // Each failure becomes one status line naming the failing node; for overflow and cycles
        // the line also names the node where the failure arose.
        assertTrue(status.contains("Node #" + divided.id + ": Divide by zero"), status.toString());
        assertTrue(status.contains("Node #" + overflow.id + ": Number overflow at node #" + product.id), status.toString());
        assertTrue(status.stream().anyMatch(s -> s.startsWith("Node #" + cycle.id + ": Data cycle at node #")), status.toString());
        // divided, overflow and cycle each fail, so none of them logs, and skipped under divided
        // never runs; only the arithmetic branch reaches its Debug.
        assertEquals(List.of("result: 38"), debugLines(), "failed steps skip their Then; later steps still run");

        Program loop = new Program();
        Program.Node start = add(loop, "program_tick");
        Program.Node steps = add(loop, "sequence");
        Program.Node again = debug(loop, "again");
        Program.Node after = debug(loop, "after");
        loop.connect(start.id, "then", steps.id, "exec");
        loop.connect(steps.id, "then_0", again.id, "exec");
        // The Debug's Then leads back to itself, so the run repeats it until the execution budget
        // stops it.
        loop.connect(again.id, "then", again.id, "exec");
        loop.connect(steps.id, "then_1", after.id, "exec");
        save(loop);
        runOnce(CONTROLLER);
        assertTrue(controller().status.contains("Node #" + again.id + ": Execution budget exceeded near node #" + again.id), controller().status.toString());
        // Running out of budget ends the whole run, unlike the failures above, so then_1 never
        // logs after.
        assertFalse(debugLines().contains("after"), "an exhausted budget ends the run");
    }

    @Test
    void redstoneEndpointsReadAndDriveOnlyWhatTheirLabelAndSideReach() {
        buildNetwork();
        ServerLevel level = GameLauncher.level();
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node sequence = add(graph, "sequence");
        // Seven outputs, one per endpoint below, wired in the order of the list.
        sequence.sequenceOutputs = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6));
        graph.connect(tick.id, "then", sequence.id, "exec");
        // The lamp's network cable is below it, so an output on the lamp's UP side finds no
        // receiver.
        Program.Node wrongSide = redstoneOutput(graph, "LAMP", Program.AccessSide.UP, 5);
        Program.Node missing = redstoneOutput(graph, "NOPE", Program.AccessSide.AUTO, 5);
        Program.Node notReceiver = redstoneOutput(graph, "POWER", Program.AccessSide.AUTO, 5);
        // With a blank label the node only reports its strength in a status line and drives
        // nothing.
        Program.Node blank = redstoneOutput(graph, "", Program.AccessSide.AUTO, 7);
        // Strength 20 is held to 15, which the lamp cable then carries.
        Program.Node rightSide = redstoneOutput(graph, "LAMP", Program.AccessSide.DOWN, 20);
        Program.Node readPower = redstoneInput(graph, "POWER", "power");
        Program.Node readNothing = redstoneInput(graph, "NOPE", "nothing");
        List<Program.Node> order = List.of(wrongSide, missing, notReceiver, blank, rightSide, readPower, readNothing);
        for (int i = 0; i < order.size(); i++) graph.connect(sequence.id, "then_" + i, order.get(i).id, "exec");
        save(graph);
        runOnce(CONTROLLER);

        List<String> status = controller().status;
        String needsReceiver = "Redstone output needs a labeled cable or connected redstone receiver";
        assertTrue(status.contains("Node #" + wrongSide.id + ": " + needsReceiver), "no network cable on the lamp's top: " + status);
        assertTrue(status.contains("Node #" + missing.id + ": Missing redstone output label: NOPE"), status.toString());
        assertTrue(status.contains("Node #" + notReceiver.id + ": " + needsReceiver), "a redstone block is no receiver: " + status);
        assertTrue(status.contains("Redstone : 7"), "a blank label only reports: " + status);
        assertTrue(status.contains("Redstone LAMP: 15"), "strength is held to 0..15: " + status);
        assertEquals(15, level.getSignal(LAMP_CABLE, Direction.UP));
        // The redstone block reads 15, and the NOPE label reads 0 while the run goes on.
        assertEquals(List.of("power: 15", "nothing: 0"), debugLines(), "an unknown input label reads 0 without failing");
    }

    @Test
    void aRedstoneOutputOnTwoFacesDrivesTheCableOnEither() {
        buildNetwork();
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node out = redstoneOutput(graph, "LAMP", Program.AccessSide.UP, 11);
        // With two sides listed, the DOWN face reaches the cable, although UP alone does not, as
        // the UP-only output in the endpoint test shows.
        out.sides = List.of(Program.AccessSide.UP, Program.AccessSide.DOWN);
        graph.connect(tick.id, "then", out.id, "exec");
        save(graph);
        runOnce(CONTROLLER);
        // One more tick for the cable's new signal to reach the lamp.
        GameLauncher.tick(1);
        assertEquals(11, GameLauncher.level().getSignal(LAMP_CABLE, Direction.UP), "the cable under the lamp: " + controller().status);
        assertTrue(GameLauncher.level().getBlockState(LAMP).getValue(RedstoneLampBlock.LIT));
    }

    @Test
    void signalChannelsNeedANameAndASteadySetCancelsAPendingPulse() {
        buildNetwork();
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node unnamed = add(graph, "set_signal");
        Program.Node pulse = add(graph, "pulse_signal");
        pulse.channelName = "gate";
        pulse.numberValue = 4;
        pulse.pulseTicks = 5;
        Program.Node steady = add(graph, "set_signal");
        steady.channelName = "gate";
        steady.numberValue = 6;
        Program.Node sequence = add(graph, "sequence");
        sequence.sequenceOutputs = new ArrayList<>(List.of(0, 1));
        graph.connect(tick.id, "then", sequence.id, "exec");
        graph.connect(sequence.id, "then_0", unnamed.id, "exec");
        graph.connect(sequence.id, "then_1", pulse.id, "exec");
        graph.connect(pulse.id, "then", steady.id, "exec");
        save(graph);
        runOnce(CONTROLLER);
        // A Set with no channel name fails with a status line and creates no channel under an
        // empty name, as the last assertion checks.
        assertTrue(controller().status.contains("Node #" + unnamed.id + ": Choose a signal channel"), controller().status.toString());
        GameLauncher.tick(10);
        // The steady Set runs right after the pulse starts and replaces it, so 10 ticks later,
        // well past the 5-tick pulse, the channel still holds 6 and not 0.
        assertEquals(6, controller().signalChannels.get("gate"), "the steady Set outlives the pulse it replaced");
        assertFalse(controller().signalChannels.containsKey(""));
    }

    @Test
    void execLinksWithoutAnEventLeaveMovesPeriodic() {
        buildNetwork();
        fill(INPUT, new ItemStack(Items.COBBLESTONE, 8));
        chest(OUTPUT).clearContent();
        Program graph = new Program();
        Program.Node move = pipeline(graph, "all");
        Program.Node gate = add(graph, "if");
        // Exec links exist but no event node starts them, so the If never runs and the Move keeps
        // running periodically on its own.
        graph.connect(gate.id, "true", move.id, "exec");
        save(graph);
        runOnce(CONTROLLER);
        assertTrue(controller().status.contains("Flow links need a connected Event; legacy Moves remain periodic"), controller().status.toString());
        assertEquals(8, count(OUTPUT, Items.COBBLESTONE), "the If's false condition does not hold back a legacy Move");

        save(new Program());
        runOnce(CONTROLLER);
        // An empty graph reports only the hint to add a filter and a Move.
        assertEquals(List.of("Add and connect a filter and Move Items node"), controller().status);
    }

    // ---- the player's way: wrench joins devices, the labeler labels them, the editor saves ----

    private static void buildNetwork() {
        ServerLevel level = GameLauncher.level();
        standBy(CONTROLLER);
        // The controller and its blocks are placed once; later calls find the block entity and
        // skip this.
        if (controller() == null) {
            level.setBlockAndUpdate(CONTROLLER, OmniControl.CONTROLLER.get().defaultBlockState());
            for (BlockPos cable : List.of(CONTROLLER.west(), CONTROLLER.east(), CONTROLLER.north(), LAMP_CABLE))
                level.setBlockAndUpdate(cable, OmniControl.CABLE.get().defaultBlockState());
            level.setBlockAndUpdate(INPUT, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(OUTPUT, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(LAMP, Blocks.REDSTONE_LAMP.defaultBlockState());
            // One tick so the new blocks settle before the network is read.
            GameLauncher.tick(1);
        }
        // The redstone block is put back only when it is missing, as it is after the test that
        // breaks it.
        if (!level.getBlockState(POWER).is(Blocks.REDSTONE_BLOCK)) {
            level.setBlockAndUpdate(POWER, Blocks.REDSTONE_BLOCK.defaultBlockState());
            GameLauncher.tick(1);
        }
        join(INPUT, "INPUT");
        join(OUTPUT, "OUTPUT");
        join(POWER, "POWER");
        join(LAMP, "LAMP");
        // Empties the hand after the labeler, so a later use does not label anything.
        hold(ItemStack.EMPTY);
    }

    private static void join(BlockPos pos, String label) {
        // A label that already resolves to devices needs no work, so repeated buildNetwork calls
        // leave the network as it is.
        if (controller().network().devicesFor(label) != null) return;
        // A device outside the network's boundary is joined first, so it is in the network when it
        // is labeled.
        if (!controller().network().boundary.contains(pos)) joinNetwork(pos);
        bindLabeler(CONTROLLER);
        send(pos, "label", label);
        assertTrue(controller().network().devicesFor(label) != null, label + " joined and labeled");
    }

    /** Inventory Input INPUT -> filter -> pipeline Move -> Inventory Output OUTPUT, as the editor wires it. */
    private static Program.Node pipeline(Program graph, String filter) {
        Program.Node in = add(graph, "inventory_input");
        in.inventoryLabel = "INPUT";
        Program.Node all = add(graph, filter);
        Program.Node move = add(graph, "move");
        Program.Node out = add(graph, "inventory_output");
        out.inventoryLabel = "OUTPUT";
        graph.connect(in.id, "flow", all.id, "flow");
        graph.connect(all.id, "flow", move.id, "source_0");
        graph.connect(move.id, "dest_0_route", out.id, "flow");
        // Returns the Move so callers can wire its exec and amount pins; its source and
        // destination come through the filter chain.
        return move;
    }

    private static Program.Node add(Program graph, String catalogId) {
        return Play.add(graph, catalogId, 40);
    }

    private static Program.Node variableNode(Program graph, String catalogId) {
        Program.Node node = add(graph, catalogId);
        // The variable nodes carry the name and type of the count variable that the test declares.
        node.variableName = "count";
        node.variableType = Program.VariableType.NUMBER;
        return node;
    }

    private static Program.Node number(Program graph, long value) {
        Program.Node node = add(graph, "number");
        node.numberValue = value;
        return node;
    }

    private static Program.Node arithmetic(Program graph, String catalogId, long a, long b) {
        Program.Node node = add(graph, catalogId);
        graph.connect(number(graph, a).id, "value", node.id, "a");
        graph.connect(number(graph, b).id, "value", node.id, "b");
        return node;
    }

    private static Program.Node debug(Program graph, String label) {
        Program.Node node = add(graph, "debug");
        node.debugLabel = label;
        return node;
    }

    private static Program.Node redstoneOutput(Program graph, String label, Program.AccessSide side, long strength) {
        Program.Node node = add(graph, "redstone_output");
        node.inventoryLabel = label;
        node.side = side;
        node.numberValue = strength;
        return node;
    }

    /** A Debug node that logs the input's strength; it is the exec step, the input is its data source. */
    private static Program.Node redstoneInput(Program graph, String label, String logAs) {
        Program.Node input = add(graph, "redstone_input");
        input.inventoryLabel = label;
        Program.Node log = debug(graph, logAs);
        graph.connect(input.id, "strength", log.id, "number");
        return log;
    }

    /** Debug lines logged since the last save; a node with nothing wired logs "label: triggered", shown as its label. */
    private static List<String> debugLines() {
        // Stripping the suffix lets a Debug with nothing wired be compared by its label alone, as
        // in the Sequence test.
        return controller().debugHistory.stream().map(s -> s.endsWith(": triggered") ? s.substring(0, s.length() - ": triggered".length()) : s).toList();
    }

    /** The editor's save: the graph's encoding in a save_graph action; the server answers with the controller state. */
    private static void save(Program graph) {
        // The log is cleared before saving, so debugLines reports only runs of the graph just
        // saved.
        controller().debugHistory.clear();
        saveGraph(CONTROLLER, graph);
    }

    private static ControllerEntity controller() {
        return Play.controller(CONTROLLER);
    }
}
