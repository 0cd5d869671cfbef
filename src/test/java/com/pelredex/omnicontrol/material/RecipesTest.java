/*
 * Starts the launcher once for the class, then checks the mod's crafting recipes and the
 * migrations of old saves. Recipes are crafted in the launcher's grid to see the result and what
 * stays behind, and recipe objects built from their registered serializers are asked directly
 * about grids they must refuse. The migration tests cover item ids renamed from the old namespace
 * inside item data, the legacy yield imported into a lock file, and the legacy Module Array
 * replaced on its first tick. Cleanup empties the player's inventory and hand and closes the
 * screen, so stacks from one test never count in the next.
 */
package com.pelredex.omnicontrol.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelredex.omnicontrol.CableCovers;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.material.FeedstockKey;
import com.pelredex.omnicontrol.api.material.MaterialConversions;
import com.pelredex.omnicontrol.api.nodeworks.VisualMachineBlock;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.module.ModuleArrayEntity;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.EndpointNetworks;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.network.ToolMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod's crafting recipes, crafted in the launcher's crafting grid, and the grids they refuse; the migrations of old
 * saves: legacy dust ids, the legacy yield, the legacy Module Array.
 */
class RecipesTest {
    /**
     * The material id of the omni dust: the alloy's output and the unfired bar's only accepted
     * input.
     */
    private static final ResourceLocation OMNI = ResourceLocation.parse("omnicontrol:omni");
    private static final BlockPos LEGACY_ARRAY = new BlockPos(-840, 100, 40);

    @BeforeAll
    static void startTheGame() {
        GameLauncher.start();
    }

    @AfterEach
    void cleanUp() {
        ServerPlayer player = GameLauncher.player();
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        GameLauncher.client().setScreen(null);
    }

    /** From the launcher's crafting grid: the recipes come from the mod's data files. */
    @Test
    void theModsRecipesCraftInTheGrid() {
        // The tool has its mode cycled once, and it must come back from the grid with that mode
        // unchanged.
        ItemStack tool = new ItemStack(OmniControl.OMNI_TOOL.get());
        ToolMode.cycle(tool);
        // Tool in the first cell, an empty cell, then 4 stone; the rest is padded empty.
        ItemStack[] grid = cells(List.of(tool.copy(), ItemStack.EMPTY, new ItemStack(Items.STONE, 4)));
        ItemStack covers = GameLauncher.craft(grid);
        // One craft gives 3 covers carrying stone as their material and uses 1 of the 4 stone,
        // leaving 3.
        assertEquals(3, covers.getCount());
        assertEquals(Blocks.STONE.defaultBlockState(), covers.get(CableCovers.MATERIAL.get()));
        assertTrue(GameLauncher.player().getInventory().contains(covers), "the covers are given to the player");
        assertTrue(ItemStack.matches(tool, grid[0]), "the tool is handed back as it was");
        assertEquals(3, grid[2].getCount(), "one stone is used up");

        // Gold, a gap, iron, copper: an empty cell among the three dusts still matches, and the
        // craft gives 3 omni dust.
        ItemStack[] dust = cells(List.of(dust("minecraft:gold"), ItemStack.EMPTY, dust("minecraft:iron"), dust("minecraft:copper")));
        ItemStack omni = GameLauncher.craft(dust);
        assertEquals(new FeedstockKey(OMNI, FeedstockItems.DUST), FeedstockItems.key(omni));
        assertEquals(3, omni.getCount());
        assertTrue(Arrays.stream(dust).allMatch(ItemStack::isEmpty), "the dust is used up");

        // Exactly yield omni dust, one per slot, makes an unfired bar; the count follows the yield
        // in force rather than a fixed number.
        assertTrue(GameLauncher.craft(cells(omniDust(MaterialConversions.yield()))).is(OmniControl.UNFIRED_OMNI_BAR.get()));
    }

    @Test
    void gridsTheRecipesMustRefuse() {
        // Each recipe is built from its registered serializer, the same way its data file decodes.
        CustomRecipe cover = recipe("cable_cover"), alloy = recipe("omni_alloy"), bar = recipe("unfired_omni_bar");
        ItemStack tool = new ItemStack(OmniControl.OMNI_TOOL.get());
        ItemStack filledChest = new ItemStack(Items.CHEST);
        // A chest with block entity data, even empty, is refused here, and so is a plain chest
        // below.
        filledChest.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(new CompoundTag()));
        // Each grid breaks a cover rule: a second tool, no tool, no material, two materials, a
        // chest with or without data, an iron ingot.
        for (CraftingInput grid : List.of(grid(tool, tool, new ItemStack(Items.STONE)), grid(new ItemStack(Items.STONE)), grid(tool),
                grid(tool, new ItemStack(Items.STONE), new ItemStack(Items.REDSTONE_BLOCK)), grid(tool, filledChest), grid(tool, new ItemStack(Items.CHEST)),
                grid(tool, new ItemStack(Items.IRON_INGOT))))
            assertFalse(cover.matches(grid, GameLauncher.level()), "cover from " + grid.items());
        // assemble on a refused grid gives an empty stack, not covers.
        assertTrue(cover.assemble(grid(tool, tool, new ItemStack(Items.STONE)), GameLauncher.level().registryAccess()).isEmpty());

        ItemStack iron = dust("minecraft:iron"), copper = dust("minecraft:copper"), gold = dust("minecraft:gold");
        // Refused alloy grids: only two dusts, a duplicate making four, stone added, gold fiber in
        // place of gold dust, diamond dust in place of gold.
        for (CraftingInput grid : List.of(grid(iron, copper), grid(iron, iron, copper, gold), grid(iron, copper, gold, new ItemStack(Items.STONE)),
                grid(iron, copper, FeedstockItems.create(ResourceLocation.parse("minecraft:gold"), FeedstockItems.FIBER, 1)),
                grid(iron, copper, dust("minecraft:diamond"))))
            assertFalse(alloy.matches(grid, GameLauncher.level()), "alloy from " + grid.items());
        assertTrue(alloy.assemble(grid(iron, copper), GameLauncher.level().registryAccess()).isEmpty());

        int yield = MaterialConversions.yield();
        // With a yield of 8, seven single dusts are refused; raising one to two makes eight dust
        // in seven slots, still refused, since the bar counts slots, not items.
        List<ItemStack> short1 = omniDust(yield - 1);
        assertFalse(bar.matches(grid(short1), GameLauncher.level()), "one dust short");
        short1.getFirst().setCount(2);
        assertFalse(bar.matches(grid(short1), GameLauncher.level()), "a stack of two counts as one slot");
        // Yield − 1 omni dust plus one iron fills the right number of slots with the wrong
        // material, so both matches and assemble refuse it.
        List<ItemStack> foreign = omniDust(yield - 1);
        foreign.add(dust("minecraft:iron"));
        assertFalse(bar.matches(grid(foreign), GameLauncher.level()), "foreign dust");
        assertTrue(bar.assemble(grid(foreign), GameLauncher.level().registryAccess()).isEmpty());
    }

    /** Dust saved under the old mod's id inside a carried item's data is renamed as the player plays on. */
    @Test
    void legacyDustInsideACarriedItemIsRenamedToTheCurrentId() {
        ItemStack bag = new ItemStack(Items.CHEST);
        // A chest item whose custom data lists four dust under the old mod's id.
        bag.set(DataComponents.CUSTOM_DATA, CustomData.of(contents("omnifabrication:pixel_dust")));
        GameLauncher.player().getInventory().setItem(5, bag);

        // The rename happens while the game ticks, not on setItem.
        GameLauncher.tick(20);

        ItemStack now = GameLauncher.player().getInventory().getItem(5);
        assertEquals("omnicontrol:pixel_dust", itemId(now));
        // The slot now holds a different stack, and the original object is unchanged, so the
        // migration replaces the stack instead of editing it.
        assertEquals("omnifabrication:pixel_dust", itemId(bag), "the old stack is left as it was");
    }

    @Test
    void legacyIdRewriteTouchesOnlyStackShapedEntriesAndReportsChanges() {
        // A compound with an id but no count is not stack-shaped, so rewrite leaves it and reports
        // no change.
        CompoundTag notAStack = new CompoundTag();
        notAStack.putString("id", "omnifabrication:pixel_dust");
        assertFalse(MaterialMigration.rewrite(notAStack));
        assertEquals("omnifabrication:pixel_dust", notAStack.getString("id"));

        // The dust sits one level down, under outer; a second entry is copied from the first with
        // count swapped for an old-style Count byte, so both shapes must be found.
        CompoundTag nested = new CompoundTag();
        nested.put("outer", contents("omnifabrication:pixel_dust"));
        CompoundTag old = ((CompoundTag) nested.getCompound("outer").getList("Items", 10).get(0)).copy();
        old.remove("count");
        old.putByte("Count", (byte) 2);
        nested.getCompound("outer").getList("Items", 10).add(old);
        // True reports that at least one entry was changed.
        assertTrue(MaterialMigration.rewrite(nested));
        ListTag items = nested.getCompound("outer").getList("Items", 10);
        assertEquals("omnicontrol:pixel_dust", items.getCompound(0).getString("id"));
        assertEquals("omnicontrol:pixel_dust", items.getCompound(1).getString("id"), "old-style Count counts too");

        ItemStack current = new ItemStack(Items.CHEST);
        current.set(DataComponents.CUSTOM_DATA, CustomData.of(contents("omnicontrol:pixel_dust")));
        // A stack with nothing to rename comes back as the very same instance.
        assertSame(current, MaterialMigration.canonical(current), "nothing to change: the same stack");

        // A dropped item is converted as it joins the level.
        ItemStack dropped = new ItemStack(Items.CHEST);
        dropped.set(DataComponents.CUSTOM_DATA, CustomData.of(contents("omnifabrication:pixel_dust")));
        ItemEntity entity = new ItemEntity(GameLauncher.level(), -845.5, 101, 45.5, dropped);
        // Adding the entity to the level converts its item at once; the entity is discarded
        // afterwards so it does not stay in the world.
        GameLauncher.level().addFreshEntity(entity);
        assertEquals("omnicontrol:pixel_dust", itemId(entity.getItem()));
        entity.discard();
    }

    /** A world from before the yield lock takes its yield from the old marker or the old configs, and refuses to guess. */
    @Test
    void legacyWorldYieldIsImportedOnceAndConflictsRefuseToOpen(@TempDir Path dir) throws IOException {
        Path marked = Files.createDirectories(dir.resolve("marked"));
        // An old marker recording yield 4 wins over the configured 8, and the lock is written with
        // it.
        Files.writeString(marked.resolve("omni-core-material-migration-v1.txt"), "Canonical material yield: 4; active config: x\n");
        assertEquals(4, MaterialYieldLock.pin(marked, 8, List.of()));
        assertEquals("yield=4\n", Files.readString(marked.resolve(MaterialYieldLock.FILE)));

        // Configs a and b agree on 6, c says 7.
        Path a = config(dir, "a.toml", 6), b = config(dir, "b.toml", 6), c = config(dir, "c.toml", 7);
        // A marker with no yield line sends pin to the old configs: the missing file is skipped
        // and the two remaining agree, so 6 is pinned, not the configured 8.
        Path agreed = markerWithoutYield(dir, "agreed");
        assertEquals(6, MaterialYieldLock.pin(agreed, 8, List.of(a, dir.resolve("missing.toml"), b)));

        Path conflicting = markerWithoutYield(dir, "conflicting");
        // a says 6 and c says 7; pin refuses to choose and writes no lock.
        assertTrue(assertThrows(IOException.class, () -> MaterialYieldLock.pin(conflicting, 8, List.of(a, c))).getMessage()
                .startsWith("Conflicting legacy material yields"));
        assertFalse(Files.exists(conflicting.resolve(MaterialYieldLock.FILE)), "nothing is pinned on a conflict");
        Path unknown = markerWithoutYield(dir, "unknown");
        // No yield in the marker and no configs: pin refuses and writes no lock.
        assertThrows(IOException.class, () -> MaterialYieldLock.pin(unknown, 8, List.of()));
        assertFalse(Files.exists(unknown.resolve(MaterialYieldLock.FILE)));

        // A legacy config with yield 200 is rejected when read.
        assertThrows(IOException.class, () -> MaterialYieldLock.readConfig(config(dir, "high.toml", 200)));
        // A configured yield of 0 is rejected before anything is pinned, so the same directory can
        // be used next.
        assertThrows(IllegalArgumentException.class, () -> MaterialYieldLock.pin(dir.resolve("fresh"), 0, List.of()));
        Path fresh = dir.resolve("fresh");
        // No marker means nothing legacy to import, so c's 7 is ignored and the configured 8 is
        // pinned.
        assertEquals(8, MaterialYieldLock.pin(fresh, 8, List.of(c)), "a world without a marker takes the configured yield");
    }

    /** A legacy Module Array met in an old world becomes the current one on its first tick, keeping its cable network settings. */
    @Test
    void legacyModuleArrayKeepsItsEndpointSettingsThroughConversion() {
        ServerPlayer player = GameLauncher.player();
        player.moveTo(LEGACY_ARRAY.getX() + 0.5, 100, LEGACY_ARRAY.getZ() + 2.5, 180, 0);
        // A cable just north of the array gives it a network side to join.
        GameLauncher.level().setBlockAndUpdate(LEGACY_ARRAY.north(), OmniControl.CABLE.get().defaultBlockState());
        // Placed facing east, so the converted block can be checked for the same facing.
        GameLauncher.level().setBlockAndUpdate(LEGACY_ARRAY, OmniControl.LEGACY_MODULE_ARRAY.get().defaultBlockState()
                .setValue(VisualMachineBlock.FACING, Direction.EAST));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(OmniControl.WRENCH.get()));
        // The colour setting is sent with a wrench in hand while the block is still the legacy
        // one; after one tick the settings must be found under the converted block's id.
        PacketDistributor.sendToServer(new Net.Action(LEGACY_ARRAY, "endpoint_change",
                Program.JSON.toJson(new Net.EndpointChange("color", CableColor.DEFAULT.ordinal()))));
        GameLauncher.tick(1);

        assertTrue(GameLauncher.level().getBlockState(LEGACY_ARRAY).is(OmniControl.MODULE_ARRAY.get()));
        assertEquals(Direction.EAST, GameLauncher.level().getBlockState(LEGACY_ARRAY).getValue(VisualMachineBlock.FACING));
        assertInstanceOf(ModuleArrayEntity.class, GameLauncher.level().getBlockEntity(LEGACY_ARRAY));
        EndpointNetworks.Settings settings = EndpointNetworks.get(GameLauncher.level()).at(GameLauncher.level(), LEGACY_ARRAY);
        // The array must still join the default colour on its north side, where the cable is.
        assertTrue(settings.joins(CableColor.DEFAULT, Direction.NORTH), "the array still joins its network: " + settings);
        assertEquals(BuiltInRegistries.BLOCK.getKey(OmniControl.MODULE_ARRAY.get()), settings.blockId());
    }

    @Test
    void feedstockStacksKeepTheirMaterialNameAndColourRules() {
        // An old-namespace dust form is read as the current DUST, the double underscore in
        // raw__iron becomes the name Raw Iron, and the given colour 0x00336699 is displayed with
        // FF in its top byte.
        ItemStack raw = FeedstockItems.create(ResourceLocation.parse("mymod:raw__iron"), ResourceLocation.parse("omnifabrication:dust"), 1, 0x00336699);
        assertEquals(new FeedstockKey(ResourceLocation.parse("mymod:raw__iron"), FeedstockItems.DUST), FeedstockItems.key(raw));
        assertEquals("Raw Iron Pixel Dust", raw.getHoverName().getString());
        assertEquals(0xFF336699, FeedstockItems.displayColor(raw));
        // withTint returns a tinted copy and leaves the original's colour as it was.
        ItemStack tinted = FeedstockItems.withTint(raw, 0x112233);
        assertEquals(0xFF112233, FeedstockItems.displayColor(tinted));
        assertEquals(0xFF336699, FeedstockItems.displayColor(raw), "tinting works on a copy");
        // Plain pixel dust has no material key and shows a fixed default colour.
        assertNull(FeedstockItems.key(new ItemStack(OmniControl.PIXEL_DUST.get())), "dust without a material is no feedstock");
        assertEquals(0xFFC4C7CC, FeedstockItems.displayColor(new ItemStack(OmniControl.PIXEL_DUST.get())));

        // Counts 0 and 65 are both rejected when creating a feedstock stack.
        for (int count : new int[] {0, 65})
            assertThrows(IllegalArgumentException.class, () -> FeedstockItems.create(OMNI, FeedstockItems.DUST, count));
        // An unknown form id and tinting a non-feedstock item are both rejected.
        assertThrows(IllegalArgumentException.class, () -> FeedstockItems.create(OMNI, ResourceLocation.parse("omnicontrol:ingot"), 1));
        assertThrows(IllegalArgumentException.class, () -> FeedstockItems.withTint(new ItemStack(Items.STONE), 1));
    }

    // ---- helpers ----

    /** The recipe a data file of this type decodes to, through the registered serializer. */
    private static CustomRecipe recipe(String id) {
        var serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.fromNamespaceAndPath("omnicontrol", id));
        // The serializer must be a SimpleCraftingRecipeSerializer; the recipe is created with the
        // MISC category, must report that same serializer and must fit a 3x3 grid.
        CustomRecipe recipe = (CustomRecipe) assertInstanceOf(SimpleCraftingRecipeSerializer.class, serializer, id).create(CraftingBookCategory.MISC);
        assertSame(serializer, recipe.getSerializer(), id);
        assertTrue(recipe.canCraftInDimensions(3, 3), id);
        return recipe;
    }

    /** A 3x3 crafting grid filled row by row. */
    private static CraftingInput grid(ItemStack... stacks) {
        return grid(Arrays.asList(stacks));
    }

    private static CraftingInput grid(List<ItemStack> stacks) {
        // Pads the stacks to nine cells before building the 3x3 input.
        return CraftingInput.of(3, 3, List.of(cells(stacks)));
    }

    /** The stacks of a 3x3 crafting grid filled row by row. */
    private static ItemStack[] cells(List<ItemStack> stacks) {
        // Copies the stacks, so padding never changes the caller's list; the first three fill the
        // top row.
        List<ItemStack> cells = new ArrayList<>(stacks);
        while (cells.size() < 9) cells.add(ItemStack.EMPTY);
        return cells.toArray(ItemStack[]::new);
    }

    private static ItemStack dust(String material) {
        return FeedstockItems.create(ResourceLocation.parse(material), FeedstockItems.DUST, 1);
    }

    private static List<ItemStack> omniDust(int slots) {
        List<ItemStack> stacks = new ArrayList<>();
        // Each dust is a separate stack of one, so each takes its own grid slot.
        for (int i = 0; i < slots; i++) stacks.add(FeedstockItems.create(OMNI, FeedstockItems.DUST, 1));
        return stacks;
    }

    /** Saved item contents holding one stack of four of the given item id. */
    private static CompoundTag contents(String id) {
        // Written with the current lowercase count key, which rewrite treats as stack-shaped.
        CompoundTag stack = new CompoundTag();
        stack.putString("id", id);
        stack.putInt("count", 4);
        ListTag items = new ListTag();
        items.add(stack);
        CompoundTag tag = new CompoundTag();
        tag.put("Items", items);
        return tag;
    }

    private static String itemId(ItemStack stack) {
        // Reads the id of the first entry in the stack's custom data Items list.
        return stack.get(DataComponents.CUSTOM_DATA).copyTag().getList("Items", 10).getCompound(0).getString("id");
    }

    private static Path config(Path dir, String name, int yield) throws IOException {
        // A one-line config setting the legacy yield key; returns the written file's path.
        return Files.writeString(dir.resolve(name), "pixelDustYieldPerMaterialUnit = " + yield + "\n");
    }

    private static Path markerWithoutYield(Path dir, String name) throws IOException {
        Path world = Files.createDirectories(dir.resolve(name));
        // The marker file exists but has no yield line, so pin must look to the configs.
        Files.writeString(world.resolve("omni-core-material-migration-v1.txt"), "migrated\n");
        return world;
    }
}
