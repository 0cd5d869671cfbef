/*
 * Registers the mod's blocks, items, block entity types, menus and creative tab through NeoForge
 * deferred registers, and wires event listeners when the mod is constructed. Static fields and
 * static blocks run in textual order as the class loads. They create suppliers and fill the
 * jacket-cable and part-item maps, and the registers stay empty of real objects until the
 * constructor attaches them to the mod bus. The labeler and wrench are anonymous items whose
 * clicks go to client-side input helpers or to server-side Net screens. ControllerBlock copies its
 * entity's cable colour into a CHANNEL state property and ticks that entity only on the server.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.api.nodeworks.NodeWorksEndpoint;
import com.pelredex.omnicontrol.api.nodeworks.OmniMachineBlock;
import com.pelredex.omnicontrol.api.nodeworks.OmniSearch;
import com.pelredex.omnicontrol.client.FlatMachinePack;
import com.pelredex.omnicontrol.client.GuideScreenOpener;
import com.pelredex.omnicontrol.coal.CoalGeneratorBlock;
import com.pelredex.omnicontrol.coal.CoalGeneratorEntity;
import com.pelredex.omnicontrol.coal.CoalGeneratorMenu;
import com.pelredex.omnicontrol.material.MaterialConfig;
import com.pelredex.omnicontrol.material.MaterialFeedstockItem;
import com.pelredex.omnicontrol.material.MaterialMigration;
import com.pelredex.omnicontrol.material.MaterialNodes;
import com.pelredex.omnicontrol.material.MaterialProcessorBlock;
import com.pelredex.omnicontrol.material.MaterialProcessorEntity;
import com.pelredex.omnicontrol.material.ProcessorMenu;
import com.pelredex.omnicontrol.module.ModuleArrayBlock;
import com.pelredex.omnicontrol.module.ModuleArrayEntity;
import com.pelredex.omnicontrol.module.ModuleArrayNet;
import com.pelredex.omnicontrol.module.ModuleArrayNodes;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.EndpointEvents;
import com.pelredex.omnicontrol.network.EndpointIdentity;
import com.pelredex.omnicontrol.network.GunState;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.security.SecurityService;
import com.pelredex.omnicontrol.survey.LocatorNodes;
import com.pelredex.omnicontrol.survey.SurveyStationBlock;
import com.pelredex.omnicontrol.survey.SurveyStationEntity;
import com.pelredex.omnicontrol.survey.SurveyStationMenu;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Mod entry point: registers blocks, items, block entities, menus, the creative tab and capabilities. */
@Mod(OmniControl.ID)
public final class OmniControl {
    public static final String ID = "omnicontrol";

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    /**
     * These three registers use the separate "omnifabrication" namespace; they hold a second
     * module_array block, item and block entity type built from the same ModuleArrayBlock and
     * ModuleArrayEntity classes, and the constructor attaches all three to the bus.
     */
    public static final DeferredRegister.Blocks LEGACY_MODULE_BLOCKS = DeferredRegister.createBlocks("omnifabrication");
    public static final DeferredRegister.Items LEGACY_MODULE_ITEMS = DeferredRegister.createItems("omnifabrication");
    public static final DeferredRegister<BlockEntityType<?>> LEGACY_MODULE_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "omnifabrication");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, ID);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    /**
     * The plain "cable" id is the BLACK jacket and uses the one-argument constructor, while every
     * other jacket passes its CableJacket explicitly.
     */
    public static final DeferredBlock<OmniCableBlock> CABLE = BLOCKS.register("cable",
            () -> new OmniCableBlock(BlockBehaviour.Properties.of().strength(1.5F)));
    /**
     * An EnumMap iterates in CableJacket declaration order, so the valid-block array built for
     * CABLE_ENTITY follows that same order.
     */
    public static final Map<CableJacket, DeferredBlock<OmniCableBlock>> JACKET_CABLES = new EnumMap<>(CableJacket.class);
    static {
        // BLACK reuses the existing "cable" registration instead of a "cable_black" id, which is
        // why the loop below skips it; each jacket ends up mapped to exactly one block.
        JACKET_CABLES.put(CableJacket.BLACK, CABLE);
        // The enhanced-for variable is a fresh effectively-final value per iteration, so each
        // supplier lambda captures its own jacket rather than the last one.
        for (CableJacket jacket : CableJacket.values()) if (jacket != CableJacket.BLACK)
            JACKET_CABLES.put(jacket, BLOCKS.register("cable_" + jacket.id(),
                    () -> new OmniCableBlock(BlockBehaviour.Properties.of().strength(1.5F), jacket)));
    }
    public static final DeferredBlock<OmniConnectorBlock> CONNECTOR = BLOCKS.register("cable_connector",
            () -> new OmniConnectorBlock(BlockBehaviour.Properties.of().strength(1.5F).noOcclusion()));
    public static final DeferredBlock<CableCellBlock> CABLE_CELL = BLOCKS.register("cable_cell",
            () -> new CableCellBlock(BlockBehaviour.Properties.of().strength(1.5F).noOcclusion()));
    public static final DeferredBlock<MaterialProcessorBlock> MATERIAL_PROCESSOR = BLOCKS.register("material_processor",
            () -> new MaterialProcessorBlock(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final DeferredBlock<CoalGeneratorBlock> COAL_GENERATOR = BLOCKS.register("coal_generator",
            () -> new CoalGeneratorBlock(BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    /**
     * The builder lambda runs only when the block entity registry fires, after blocks are
     * registered, so COAL_GENERATOR.get() is valid there but would fail if called at class load;
     * build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<CoalGeneratorEntity>> COAL_GENERATOR_ENTITY = ENTITIES.register("coal_generator",
            () -> BlockEntityType.Builder.of(CoalGeneratorEntity::new, COAL_GENERATOR.get()).build(null));
    public static final DeferredBlock<ModuleArrayBlock> MODULE_ARRAY = BLOCKS.register("module_array",
            () -> new ModuleArrayBlock(BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    /**
     * Registered in the second namespace but with the same class and properties as MODULE_ARRAY
     * above.
     */
    public static final DeferredBlock<ModuleArrayBlock> LEGACY_MODULE_ARRAY = LEGACY_MODULE_BLOCKS.register("module_array",
            () -> new ModuleArrayBlock(BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Supplier<BlockEntityType<ModuleArrayEntity>> MODULE_ARRAY_ENTITY = ENTITIES.register("module_array",
            () -> BlockEntityType.Builder.of(ModuleArrayEntity::new, MODULE_ARRAY.get()).build(null));
    /**
     * Uses ModuleArrayEntity::new just like MODULE_ARRAY_ENTITY, but is a distinct BlockEntityType
     * bound only to LEGACY_MODULE_ARRAY, so capabilities must be registered for both types.
     */
    public static final Supplier<BlockEntityType<ModuleArrayEntity>> LEGACY_MODULE_ARRAY_ENTITY = LEGACY_MODULE_ENTITIES.register("module_array",
            () -> BlockEntityType.Builder.of(ModuleArrayEntity::new, LEGACY_MODULE_ARRAY.get()).build(null));
    public static final Supplier<BlockEntityType<MaterialProcessorEntity>> MATERIAL_PROCESSOR_ENTITY = ENTITIES.register("material_processor",
            () -> BlockEntityType.Builder.of(MaterialProcessorEntity::new, MATERIAL_PROCESSOR.get()).build(null));

    /**
     * MaterialFeedstockItem receives a literal display string in addition to its properties.
     */
    public static final DeferredItem<Item> PIXEL_DUST = ITEMS.register("pixel_dust", () -> new MaterialFeedstockItem("Pixel Dust", new Item.Properties()));
    public static final DeferredItem<Item> PIXEL_FIBER = ITEMS.register("pixel_fiber", () -> new MaterialFeedstockItem("Pixel Fiber", new Item.Properties()));
    public static final DeferredItem<Item> UNFIRED_OMNI_BAR = ITEMS.registerSimpleItem("unfired_omni_bar", new Item.Properties());
    public static final DeferredItem<Item> OMNI_INGOT = ITEMS.registerSimpleItem("omni_ingot", new Item.Properties());
    public static final DeferredItem<Item> BOARD_SUBSTRATE = ITEMS.registerSimpleItem("board_substrate", new Item.Properties());
    public static final DeferredItem<Item> BLANK_PCB = ITEMS.registerSimpleItem("blank_pcb", new Item.Properties());
    /**
     * Single-stack item whose use only opens the guide screen on the client; sidedSuccess yields
     * SUCCESS on the client and CONSUME on the server, so both sides treat the click as handled.
     */
    public static final DeferredItem<Item> OMNI_GUIDE = ITEMS.register("omni_guide", () -> new Item(new Item.Properties().stacksTo(1)) {
        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            if (level.isClientSide) GuideScreenOpener.open();
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }});
    public static final DeferredBlock<Block> OMNI_BLOCK = BLOCKS.registerSimpleBlock("omni_block",
            BlockBehaviour.Properties.of().strength(5.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<MachineBlock> MACHINE_BLOCK = BLOCKS.register("machine_block",
            () -> new MachineBlock(BlockBehaviour.Properties.of().strength(4.0F).requiresCorrectToolForDrops().noOcclusion()));
    public static final DeferredBlock<ControllerBlock> CONTROLLER = BLOCKS.register("controller",
            () -> new ControllerBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Supplier<BlockEntityType<ControllerEntity>> CONTROLLER_ENTITY = ENTITIES.register("controller",
            () -> BlockEntityType.Builder.of(ControllerEntity::new, CONTROLLER.get()).build(null));
    public static final Supplier<BlockEntityType<CableCellEntity>> CABLE_CELL_ENTITY = ENTITIES.register("cable_cell",
            () -> BlockEntityType.Builder.of(CableCellEntity::new, CABLE_CELL.get()).build(null));
    /**
     * One block entity type covers every jacket variant: each DeferredBlock in JACKET_CABLES is
     * resolved inside the lambda, after block registration.
     */
    public static final Supplier<BlockEntityType<OmniCableEntity>> CABLE_ENTITY = ENTITIES.register("cable",
            () -> BlockEntityType.Builder.of(OmniCableEntity::new,
                    JACKET_CABLES.values().stream().map(Supplier::get).toArray(Block[]::new)).build(null));
    public static final Supplier<BlockEntityType<OmniConnectorEntity>> CONNECTOR_ENTITY = ENTITIES.register("cable_connector",
            () -> BlockEntityType.Builder.of(OmniConnectorEntity::new, CONNECTOR.get()).build(null));
    /**
     * One part item per CableColor, with the id "cable_" plus the lower-cased enum name; values
     * are put in enum order, which the creative tab later reuses.
     */
    public static final Map<CableColor, DeferredItem<OmniCablePartItem>> CABLE_PART_ITEMS = new EnumMap<>(CableColor.class);
    /**
     * Blank final assigned in the second static block; static initializers run top to bottom, so
     * all colour part items are registered before the cover item.
     */
    public static final DeferredItem<CableCoverItem> CABLE_COVER;
    static {
        for (CableColor color : CableColor.values()) CABLE_PART_ITEMS.put(color, ITEMS.register(
                "cable_" + color.name().toLowerCase(Locale.ROOT), () -> new OmniCablePartItem(color, new Item.Properties())));
    }
    static {
        CABLE_COVER = ITEMS.register("cable_cover", () -> new CableCoverItem(new Item.Properties()));
    }

    /**
     * onItemUseFirst forwards to useOn, so the labeler acts before the clicked block gets its own
     * use handling.
     */
    public static final DeferredItem<Item> LABELER = ITEMS.register("labeler", () -> new Item(new Item.Properties().stacksTo(1)) {
        @Override public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return useOn(context); }
        @Override public InteractionResult useOn(UseOnContext context) {
            // Every effect happens on the client: a click on a controller passes its position to
            // bind, and any other block passes position and clicked face to click. The server only
            // reports the action as consumed.
            if (context.getLevel().isClientSide) {
                if (context.getLevel().getBlockState(context.getClickedPos()).is(CONTROLLER.get()))
                    com.pelredex.omnicontrol.client.ClientGunInput.bind(context.getClickedPos());
                else com.pelredex.omnicontrol.client.ClientGunInput.click(context.getClickedPos(), context.getClickedFace());
            }
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        // A click in the air sends the player's own block position, since no block was hit.
        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            if (level.isClientSide) com.pelredex.omnicontrol.client.ClientGunInput.air(player.blockPosition());
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
        @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            // Tooltip state is decoded from the stack on each call; the three fixed help lines are
            // always shown, and the rest depends on the decoded state.
            GunState state = GunState.read(stack);
            lines.add(Component.literal("Right-click Controller: bind to its network").withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal("Right-click device: manage / Quick Apply | air: manage").withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal("Shift: copy | Alt: clear block | Ctrl: clear gun").withStyle(ChatFormatting.GRAY));
            if (!state.activeLabels.isEmpty()) {
                // Shows at most the first two labels and counts the remainder; for labels [a, b,
                // c, d] this gives "a, b +2", and for [a] just "a". An empty list adds no line.
                String preview = String.join(", ", state.activeLabels.subList(0, Math.min(2, state.activeLabels.size())));
                if (state.activeLabels.size() > 2) preview += " +" + (state.activeLabels.size() - 2);
                lines.add(Component.literal("Active Labels: " + preview).withStyle(ChatFormatting.AQUA));
            }
            // Next label and step are shown only while the gun is armed; the Quick Apply suffix
            // appears only when quick is set.
            if (state.armed) {
                lines.add(Component.literal("Next Label: " + state.current()).withStyle(ChatFormatting.AQUA));
                lines.add(Component.literal("Increment: +" + state.step + (state.quick ? " | Quick Apply" : "")).withStyle(ChatFormatting.GRAY));
            }
        }
    });
    public static final DeferredItem<Item> WRENCH = ITEMS.register("omni_wrench", () -> new Item(new Item.Properties().stacksTo(1)) {
        // Checks run in a fixed priority: cover removal, connector taps, endpoint screens, the
        // client-side shortcut, then rotation. Moving a branch changes which action wins on blocks
        // that match more than one.
        @Override public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            Player player = context.getPlayer();
            // Cover removal goes first, and any result that consumes the action ends the click, so
            // a covered cable is never opened or rotated by the same click.
            InteractionResult coverResult = CableCoverItem.remove(context);
            if (coverResult.consumesAction()) return coverResult;
            // Every later branch needs a player for screens, sneaking state or facing, so a click
            // with no player passes.
            if (player == null) return InteractionResult.PASS;
            BlockState state = level.getBlockState(pos);
            // On a connector, targetTap picks the tap face from the exact hit point; if none
            // matches, the click passes. Only the server player opens the tap screen, while the
            // client still returns SUCCESS so the hand swings.
            if (level.getBlockEntity(pos) instanceof OmniConnectorEntity connector) {
                Direction face = OmniConnectorBlock.targetTap(connector,
                        new BlockHitResult(context.getClickLocation(), context.getClickedFace(), pos, false), pos);
                if (face == null) return InteractionResult.PASS;
                if (player instanceof ServerPlayer serverPlayer) Net.openConnectorTap(serverPlayer, pos, face);
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            // Server side only: a non-sneaking click on any attachable non-controller position
            // opens the endpoint screen for the clicked face. Sneaking skips this branch so that
            // rotation below can be reached.
            if (!state.is(CONTROLLER.get()) && !level.isClientSide && player instanceof ServerPlayer serverPlayer
                    && (CableRoutes.attachable(serverPlayer.serverLevel(), pos) && !player.isShiftKeyDown())) {
                Net.openEndpoint(serverPlayer, pos, context.getClickedFace());
                return InteractionResult.SUCCESS;
            }
            // The client cannot run the server-level attachable check, so it reports SUCCESS for
            // any non-sneaking click on a non-controller block that has a block entity or is a
            // redstone block, and stops there instead of predicting the branches below.
            if (!state.is(CONTROLLER.get()) && level.isClientSide && !player.isShiftKeyDown()
                    && (level.getBlockEntity(pos) != null || state.is(Blocks.REDSTONE_BLOCK))) return InteractionResult.SUCCESS;
            // Rotation applies only to blocks with a horizontal facing that are the controller or
            // host a NodeWorksEndpoint entity; on other endpoint blocks it needs sneaking, because
            // the non-sneaking case is taken by the endpoint-screen branch above.
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                    && (state.is(CONTROLLER.get()) || level.getBlockEntity(pos) instanceof NodeWorksEndpoint)) {
                if (level.isClientSide) return InteractionResult.SUCCESS;
                // Build rights, interaction rights and SecurityService.canModify must all pass; if
                // any fails the click is still consumed but the block is left unchanged.
                if (player instanceof ServerPlayer serverPlayer && serverPlayer.mayBuild() && level.mayInteract(player, pos)
                        && SecurityService.canModify(serverPlayer, pos)) {
                    // The front is turned toward the player: a player facing north sets FACING to
                    // south, and the action-bar message reads "Facing SOUTH".
                    Direction facing = player.getDirection().getOpposite();
                    level.setBlock(pos, state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing), Block.UPDATE_ALL);
                    player.displayClientMessage(Component.literal("Facing " + facing.getName().toUpperCase(Locale.ROOT)), true);
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            // Anything not matched above passes, leaving the click to normal block or item
            // handling.
            return InteractionResult.PASS;
        }
        @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            lines.add(Component.literal("Right-click connector tap: choose channel").withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal("Right-click directional machine: face toward you").withStyle(ChatFormatting.GRAY));
        }});
    public static final DeferredItem<OmniToolItem> OMNI_TOOL = ITEMS.register("omni_tool", () -> new OmniToolItem(new Item.Properties()));

    public static final DeferredBlock<SurveyStationBlock> STATION = BLOCKS.register("survey_station",
            () -> new SurveyStationBlock(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Supplier<BlockEntityType<SurveyStationEntity>> STATION_ENTITY = ENTITIES.register("survey_station",
            () -> BlockEntityType.Builder.of(SurveyStationEntity::new, STATION.get()).build(null));
    /**
     * IMenuTypeExtension.create builds the menu from a constructor that also takes the buffer sent
     * when the screen opens, so the client side can receive extra opening data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ProcessorMenu>> PROCESSOR_MENU =
            MENUS.register("material_processor", () -> IMenuTypeExtension.create(ProcessorMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<CoalGeneratorMenu>> COAL_GENERATOR_MENU =
            MENUS.register("coal_generator", () -> IMenuTypeExtension.create(CoalGeneratorMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SurveyStationMenu>> STATION_MENU =
            MENUS.register("survey_station", () -> IMenuTypeExtension.create(SurveyStationMenu::new));

    static {
        // Block items are registered here rather than beside their blocks, because the static
        // block runs after all the DeferredBlock fields above are assigned.
        ITEMS.registerSimpleBlockItem(MATERIAL_PROCESSOR);
        ITEMS.registerSimpleBlockItem(COAL_GENERATOR);
        // The module array gets a KeywordBlockItem instead of a plain block item.
        ITEMS.register("module_array", () -> new OmniSearch.KeywordBlockItem(MODULE_ARRAY.get(), new Item.Properties()));
        ITEMS.registerSimpleBlockItem(CONTROLLER);
        ITEMS.registerSimpleBlockItem(CABLE);
        ITEMS.registerSimpleBlockItem(CONNECTOR);
        // Besides CABLE, only the GRAY jacket gets a block item here; the other jacket blocks have
        // no item registered in this class.
        ITEMS.registerSimpleBlockItem(JACKET_CABLES.get(CableJacket.GRAY));
        ITEMS.registerSimpleBlockItem(STATION);
        ITEMS.registerSimpleBlockItem(OMNI_BLOCK);
        ITEMS.registerSimpleBlockItem(MACHINE_BLOCK);
        // The second-namespace module array gets a LegacyModuleArrayItem rather than a block item.
        LEGACY_MODULE_ITEMS.register("module_array", () -> new com.pelredex.omnicontrol.module.LegacyModuleArrayItem(new Item.Properties()));
        // The tab's item list is built lazily when the tab is displayed, so the get() calls inside
        // run after registration completes.
        TABS.register("main", () -> CreativeModeTab.builder().title(Component.literal("OMNI"))
                .icon(() -> new ItemStack(CONTROLLER.get()))
                .displayItems((parameters, out) -> {
                    out.accept(CONTROLLER.get()); out.accept(CABLE.get());
                    out.accept(JACKET_CABLES.get(CableJacket.GRAY).get());
                    out.accept(MODULE_ARRAY.get()); out.accept(MATERIAL_PROCESSOR.get()); out.accept(COAL_GENERATOR.get());
                    out.accept(STATION.get());
                    out.accept(OMNI_GUIDE.get());
                    out.accept(OMNI_TOOL.get()); out.accept(CABLE_COVER.get());
                    out.accept(UNFIRED_OMNI_BAR.get()); out.accept(OMNI_INGOT.get()); out.accept(OMNI_BLOCK.get());
                    out.accept(BOARD_SUBSTRATE.get()); out.accept(BLANK_PCB.get()); out.accept(MACHINE_BLOCK.get());
                    // Part items appear in CableColor declaration order, which follows from the
                    // EnumMap.
                    for (var entry : CABLE_PART_ITEMS.values()) out.accept(entry.get());
                    out.accept(PIXEL_DUST.get());
                    out.accept(PIXEL_FIBER.get());
                }).build());
    }

    public OmniControl(IEventBus bus, ModContainer container) {
        // Called first in the constructor, before the server config spec is registered and before
        // configReload is subscribed.
        MaterialMigration.captureLegacyYield();
        // A SERVER config type, so MaterialConfig values are loaded per server world rather than
        // at startup.
        container.registerConfig(ModConfig.Type.SERVER, MaterialConfig.SPEC);
        bus.addListener(MaterialMigration::configReload);
        bus.addListener(com.pelredex.omnicontrol.material.MachineNet::register);
        bus.addListener(com.pelredex.omnicontrol.survey.LocatorNet::register);
        bus.addListener(ModuleArrayNet::register);
        // The side argument is ignored in every provider here, so each block exposes the same
        // handler on every face and for the null side. The tool's energy is a new LocatorEnergy
        // wrapping the queried stack on each lookup.
        bus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> {
            event.registerItem(net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.ITEM,
                    (ItemStack stack, Void context) -> new com.pelredex.omnicontrol.survey.LocatorEnergy(stack), OMNI_TOOL.get());
            event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK, STATION_ENTITY.get(),
                    (be, side) -> be.energy());
            event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, STATION_ENTITY.get(),
                    (be, side) -> be.dock());
            // Both module array entity types expose the same items() handler, so either one works
            // with item pipes.
            event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, MODULE_ARRAY_ENTITY.get(),
                    (be, side) -> be.items());
            event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, LEGACY_MODULE_ARRAY_ENTITY.get(),
                    (be, side) -> be.items());
            // The coal generator exposes energy() and fuel() as separate capabilities on the same
            // entity type.
            event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK, COAL_GENERATOR_ENTITY.get(),
                    (be, side) -> be.energy());
            event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, COAL_GENERATOR_ENTITY.get(),
                    (be, side) -> be.fuel());
        });
        // The material processor's handler is added by a second listener for the same event; both
        // listeners receive the event.
        bus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, MATERIAL_PROCESSOR_ENTITY.get(),
                        (be, side) -> be.items()));
        // These node registrations are plain static calls made during construction, not event
        // listeners, so they run before any registry event fires.
        MaterialNodes.register();
        LocatorNodes.register();
        com.pelredex.omnicontrol.survey.CatalogBlockNodes.register();
        com.pelredex.omnicontrol.security.SecurityService.register();
        ModuleArrayNodes.register();
        // Every deferred register, including the three in the second namespace and those in
        // CableCovers, must be attached here; a register left out would keep its entries from ever
        // being created.
        BLOCKS.register(bus); ITEMS.register(bus); ENTITIES.register(bus); LEGACY_MODULE_BLOCKS.register(bus); LEGACY_MODULE_ITEMS.register(bus); LEGACY_MODULE_ENTITIES.register(bus);
        MENUS.register(bus); TABS.register(bus); CableCovers.COMPONENTS.register(bus);
        CableCovers.RECIPES.register(bus);
        // EndpointIdentity attaches its own registrations to the mod bus.
        EndpointIdentity.register(bus);
        bus.addListener(Net::register);
        bus.addListener(FlatMachinePack::register);
        // The listeners from here on go to the game bus (NeoForge.EVENT_BUS), not the mod bus used
        // above.
        NeoForge.EVENT_BUS.addListener(DevFixture::register);
        NeoForge.EVENT_BUS.addListener(EndpointEvents::placed);
        NeoForge.EVENT_BUS.addListener(OmniToolItem::protectToolClick);
    }

    /** Directional network controller; CHANNEL mirrors the controller's cable colour (0 = none). */
    public static final class ControllerBlock extends OmniMachineBlock implements EntityBlock {
        /**
         * Aliases the vanilla HORIZONTAL_FACING property, which is what lets the wrench's rotation
         * branch recognise and turn controllers.
         */
        public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
        /**
         * Range 0 to 8: 0 means no colour and 1 to 8 hold the cable colour ordinal plus one. A
         * CableColor with an ordinal above 7 could not be stored, and setValue would throw.
         */
        public static final IntegerProperty CHANNEL = IntegerProperty.create("channel", 0, 8);

        public ControllerBlock(BlockBehaviour.Properties props) {
            // noOcclusion is applied here whatever properties the caller passes.
            super(props.noOcclusion());
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(CHANNEL, 0));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, CHANNEL); }
        @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Placed facing the player: a player looking east gets FACING west. CHANNEL starts at
            // 0 until updateFront runs.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ControllerEntity(pos, state); }
        /**
         * Security defaults are applied only when a server player places the block and the
         * controller entity already exists at that position.
         */
        @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof ControllerEntity controller)
                com.pelredex.omnicontrol.security.SecurityService.ensureControllerDefaults(player, controller);
        }

        /**
         * Server-side resync of CHANNEL from the entity: cable colour ordinal 2 gives CHANNEL 3,
         * and a missing entity gives 0. It writes only when the value differs, which avoids a
         * block update on every neighbour change.
         */
        public static void updateFront(Level level, BlockPos pos) {
            if (level.isClientSide || !level.getBlockState(pos).is(CONTROLLER.get())) return;
            int channel = level.getBlockEntity(pos) instanceof ControllerEntity controller ? controller.cableColor.ordinal() + 1 : 0;
            BlockState state = level.getBlockState(pos);
            if (state.getValue(CHANNEL) != channel) level.setBlock(pos, state.setValue(CHANNEL, channel), Block.UPDATE_ALL);
        }
        /**
         * Any neighbour change runs updateFront, so CHANNEL catches up with a colour change the
         * next time something nearby updates.
         */
        @Override public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moved) {
            super.neighborChanged(state, level, pos, neighbor, neighborPos, moved);
            updateFront(level, pos);
        }
        /**
         * An empty-hand click opens the controller screen through Net on the server; the client
         * only reports success.
         */
        @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (player instanceof ServerPlayer serverPlayer) Net.openController(serverPlayer, pos);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        /**
         * A ticker is supplied only on the server and only for CONTROLLER_ENTITY, which makes the
         * cast to ControllerEntity below hold; the client never ticks controllers.
         */
        @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            if (level.isClientSide || type != CONTROLLER_ENTITY.get()) return null;
            return (tickLevel, tickPos, tickState, entity) -> ((ControllerEntity) entity).serverTick();
        }
    }
}
