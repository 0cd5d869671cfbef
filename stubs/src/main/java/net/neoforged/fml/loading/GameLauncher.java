// Stand-in for NeoForge's loader and the game's start (host type): only the host's part of starting a mod, with an integrated game.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.locale.Language;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Boots the mod found on the classpath as NeoForge does (its @Mod class, its @EventBusSubscriber classes, the
 * mod-bus registration events), then runs an integrated game: a server with an overworld and one player, and a
 * client whose level follows the server's. One game per JVM: the registries fill once.
 */
public final class GameLauncher {
    static {
        // NeoForge ships a Log4j backend for the event bus's logging; here Log4j's own simple logger stands in.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The host's own packages, compiled next to the mod here; not scanned as the mod's. */
    private static final List<String> HOST_PACKAGES = List.of("net/minecraft/", "net/neoforged/", "com/mojang/");
    /**
     * Unlike the real server, where haveTime reports whether the current tick still has time left,
     * this supplier always answers true. Any tick work that checks it therefore never stops early.
     */
    private static final BooleanSupplier HAS_TIME = () -> true;
    private static GameLauncher instance;

    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<Class<?>> modClasses = new ArrayList<>();
    private final List<ModContainer> containers = new ArrayList<>();
    private final RecipeManager recipes = new RecipeManager();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private Minecraft client;
    private Commands commands;

    public record CommandResult(int result, List<String> output) {}

    public record GameTestResult(String name, boolean passed, String message) {}

    private GameLauncher() {}

    /** Boots the mod and starts the game once; later calls return the same game. */
    public static synchronized GameLauncher start() {
        if (instance == null) {
            GameLauncher launcher = new GameLauncher();
            launcher.loadMods();
            launcher.startGame();
            instance = launcher;
        }
        return instance;
    }

    public static ServerLevel level() { return start().level; }

    public static ServerPlayer player() { return start().player; }

    public static Minecraft client() { return start().client; }

    public static MinecraftServer server() { return start().server; }

    // ---- mod loading ----

    private void loadMods() {
        // The client's language (en_us), from the language files on the classpath, before any text is made.
        Map<String, String> texts = new HashMap<>();
        // Only the en_us strings of the classpath's lang files are injected. The game instead
        // loads the client's selected language from its resource packs, falling back to en_us.
        jsonFiles(classpathFiles("assets"), "lang").forEach((id, jsons) -> {
            if (id.getPath().equals("en_us")) jsons.forEach(json -> json.getAsJsonObject().entrySet().forEach(entry -> texts.put(entry.getKey(), entry.getValue().getAsString())));
        });
        Language.inject(texts);
        // The game's own content registers as its classes load.
        touch(Blocks.AIR, Items.AIR, BlockEntityType.CHEST, DataComponents.CUSTOM_DATA);
        scanModClasses();
        for (Class<?> type : modClasses) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) construct(type, new ModContainer(mod.value()));
        }
        if (containers.isEmpty()) throw new IllegalStateException("No @Mod class found next to " + MODS_TOML);
        for (Class<?> type : modClasses) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null) continue;
            // Single-player runs a client, so CLIENT subscribers are registered as well as the others.
            boolean forThisSide = false;
            for (Dist dist : subscriber.value()) forThisSide |= dist == Dist.CLIENT;
            if (!forThisSide) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
        client = Minecraft.getInstance();

        DeferredRegister.postRegisterEvents(modBus);
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        // NeoForge's own providers come first: vanilla containers are wrapped as item handlers.
        capabilities.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.CHEST, (chest, side) -> new InvWrapper(chest));
        modBus.post(capabilities);
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModConfig config : configs()) if (config.getType() != ModConfig.Type.SERVER) loadConfig(config);
        modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterColorHandlersEvent.Item(client.getItemColors(), client.getBlockColors()));
        client.getBlockEntityRenderDispatcher().onResourceManagerReload();
    }

    private static void touch(Object... ignored) {}

    private void construct(Class<?> type, ModContainer container) {
        containers.add(container);
        try {
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                Object[] args = new Object[params.length];
                boolean fits = true;
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == IEventBus.class) args[i] = modBus;
                    else if (params[i] == ModContainer.class) args[i] = container;
                    else if (params[i] == Dist.class) args[i] = Dist.CLIENT;
                    else fits = false;
                }
                if (fits) {
                    constructor.newInstance(args);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + container.getModId(), e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalStateException("No usable constructor on " + type.getName());
    }

    private List<ModConfig> configs() {
        List<ModConfig> configs = new ArrayList<>();
        for (ModContainer container : containers) configs.addAll(container.getConfigs());
        return configs;
    }

    private void loadConfig(ModConfig config) {
        config.load();
        modBus.post(new ModConfigEvent.Loading(config));
    }

    /** Every class under the classpath root that holds the mod's neoforge.mods.toml. */
    private void scanModClasses() {
        ClassLoader loader = GameLauncher.class.getClassLoader();
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            if (!tomls.hasMoreElements()) throw new IllegalStateException("No " + MODS_TOML + " on the classpath");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                if (toml.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
                            addClassName(entries.nextElement().getName(), names);
                    }
                } else {
                    Path root = Path.of(toml.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(Files::isRegularFile).forEach(file -> addClassName(root.relativize(file).toString().replace('\\', '/'), names));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        names.sort(null);
        for (String name : names) {
            try {
                modClasses.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Cannot load mod class " + name, e);
            }
        }
    }

    private static void addClassName(String path, List<String> names) {
        if (!path.endsWith(".class") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) return;
        for (String host : HOST_PACKAGES) if (path.startsWith(host)) return;
        names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
    }

    // ---- the integrated game ----

    private void startGame() {
        Path world = FMLPaths.GAMEDIR.get().resolve("saves").resolve("world");
        // Unlike the game, which keeps a save folder across runs, every start deletes the world
        // folder and begins a new world.
        deleteTree(world); // the level lives in memory only: each start is a new world
        server = new MinecraftServer(world);
        level = new ServerLevel(server, Level.OVERWORLD) {
            /** The game sends the block and its block entity's update packet to the clients. */
            @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
                super.sendBlockUpdated(pos, oldState, newState, flags);
                sendBlockEntityPacket(pos);
            }
        };
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        // The data reload: the recipes and block tags of the data files on the classpath, the tags bound before TagsUpdatedEvent.
        Map<String, List<String>> data = classpathFiles("data");
        Map<ResourceLocation, JsonElement> recipeFiles = new TreeMap<>();
        jsonFiles(data, "recipe").forEach((id, jsons) -> recipeFiles.put(id, jsons.getFirst())); // the first root's file of an id counts
        recipes.apply(recipeFiles);
        // Only block tags are read and bound here. The game's data reload also binds tag files for
        // items and the other registries, so an item tag a mod ships stays unbound in this stub.
        BuiltInRegistries.BLOCK.bindTags(blockTags(jsonFiles(data, "tags/block")));
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        for (ModConfig config : configs()) if (config.getType() == ModConfig.Type.SERVER) loadConfig(config);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level.getChunkNow(0, 0), level));

        // The client joins: its level, its player, the connection both ways.
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, level.registryAccess());
        client.level = clientLevel;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes()), "Dev");
        player = new ServerPlayer(server, level, profile);
        player.moveTo(0.5, 100, 0.5, 0, 0);
        LocalPlayer localPlayer = new LocalPlayer(client, clientLevel, profile);
        client.player = localPlayer;
        NetworkRegistry.serverPlayer = player;
        NetworkRegistry.clientPlayer = () -> client.player;
        client.gameMode.server = new MultiPlayerGameMode.ServerLink() {
            @Override public void handleContainerClick(int containerId, int slotId, int button, ClickType clickType) {
                AbstractContainerMenu menu = player.containerMenu;
                if (menu.containerId != containerId || !menu.stillValid(player)) return;
                menu.clicked(slotId, button, clickType, player);
                menu.broadcastChanges();
            }

            @Override public void handleContainerClose(int containerId) {
                if (player.containerMenu != player.inventoryMenu && player.containerMenu.containerId == containerId) player.closeContainer();
            }
        };
        level.changeListener = this::sendBlockChange;
        server.getPlayerList().placeNewPlayer(player);
        clientLevel.addFreshEntity(localPlayer);
        syncPlayer();
    }

    /** The text of every file under the root folder (data or assets) on the classpath (folders and jars), by its path; a path several roots hold has each text, in classpath order. */
    private static Map<String, List<String>> classpathFiles(String folderName) {
        Map<String, List<String>> files = new TreeMap<>();
        try {
            for (URL root : Collections.list(GameLauncher.class.getClassLoader().getResources(folderName))) {
                if (root.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.isDirectory() || !entry.getName().startsWith(folderName + "/")) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                files.computeIfAbsent(entry.getName(), path -> new ArrayList<>()).add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else {
                    Path folder = Path.of(root.toURI());
                    try (Stream<Path> walk = Files.walk(folder)) {
                        for (Path file : walk.filter(Files::isRegularFile).toList())
                            files.computeIfAbsent(folderName + "/" + folder.relativize(file).toString().replace('\\', '/'), path -> new ArrayList<>()).add(Files.readString(file));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    /** The JSON files under data/ (or assets/) <namespace>/<kind>/, by id: the namespace and the path below kind/ without ".json". */
    private static Map<ResourceLocation, List<JsonElement>> jsonFiles(Map<String, List<String>> data, String kind) {
        Map<ResourceLocation, List<JsonElement>> json = new TreeMap<>();
        data.forEach((path, texts) -> {
            String[] parts = path.split("/", 3); // data or assets, the namespace, the rest
            if (parts.length == 3 && parts[2].startsWith(kind + "/") && parts[2].endsWith(".json"))
                json.put(ResourceLocation.fromNamespaceAndPath(parts[1], parts[2].substring(kind.length() + 1, parts[2].length() - ".json".length())),
                        texts.stream().map(JsonParser::parseString).toList());
        });
        return json;
    }

    /** Each tag file's blocks join its tag, in classpath order; "replace": true drops those of the files before. */
    private static Map<TagKey<Block>, List<Holder<Block>>> blockTags(Map<ResourceLocation, List<JsonElement>> files) {
        Map<TagKey<Block>, List<Holder<Block>>> tags = new LinkedHashMap<>();
        files.forEach((id, jsons) -> {
            List<Holder<Block>> blocks = new ArrayList<>();
            for (JsonElement json : jsons) {
                if (json.getAsJsonObject().has("replace") && json.getAsJsonObject().get("replace").getAsBoolean()) blocks.clear();
                for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
                    ResourceLocation block = ResourceLocation.parse(value.getAsString());
                    if (!BuiltInRegistries.BLOCK.containsKey(block)) throw new IllegalStateException("Block tag " + id + " names the unknown block " + block);
                    blocks.add(BuiltInRegistries.BLOCK.wrapAsHolder(BuiltInRegistries.BLOCK.get(block)));
                }
            }
            tags.put(TagKey.create(Registries.BLOCK, id), blocks);
        });
        return tags;
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The client learns the block at pos; a new client block entity gets the server's update tag (as a chunk sends it). */
    private void sendBlockChange(BlockPos pos) {
        ClientLevel clientLevel = client.level;
        if (clientLevel == null) return;
        BlockEntity before = clientLevel.getBlockEntity(pos);
        BlockState state = level.getBlockState(pos);
        if (clientLevel.getBlockState(pos) != state) clientLevel.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        BlockEntity serverEntity = level.getBlockEntity(pos);
        BlockEntity clientEntity = clientLevel.getBlockEntity(pos);
        if (serverEntity == null) {
            if (clientEntity != null) clientLevel.removeBlockEntity(pos);
            return;
        }
        if (clientEntity == null || clientEntity.getType() != serverEntity.getType()) {
            clientEntity = serverEntity.getType().create(pos, clientLevel.getBlockState(pos));
            if (clientEntity == null) return;
            clientLevel.setBlockEntity(clientEntity);
        }
        if (clientEntity != before) clientEntity.handleUpdateTag(serverEntity.getUpdateTag(level.registryAccess()), clientLevel.registryAccess());
    }

    /** sendBlockUpdated: the block entity's update packet reaches the client's block entity. */
    private void sendBlockEntityPacket(BlockPos pos) {
        if (client == null || client.level == null) return;
        BlockEntity serverEntity = level.getBlockEntity(pos);
        BlockEntity clientEntity = client.level.getBlockEntity(pos);
        if (serverEntity == null || clientEntity == null) return;
        if (serverEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet)
            clientEntity.onDataPacket(new Connection(), packet, client.level.registryAccess());
    }

    /** What the server sends about the player: its position, sneaking and inventory. */
    private void syncPlayer() {
        LocalPlayer local = client.player;
        if (local == null) return;
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setShiftKeyDown(player.isShiftKeyDown());
        Inventory from = player.getInventory(), to = local.getInventory();
        to.selected = from.selected;
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            ItemStack stack = from.getItem(slot);
            if (!ItemStack.matches(stack, to.getItem(slot))) to.setItem(slot, stack.copy());
        }
    }

    /** Runs n game ticks: server and level tick events, the level's scheduled ticks and tickers, the player, then the client. */
    public static void tick(int n) {
        GameLauncher game = start();
        for (int i = 0; i < n; i++) game.tickOnce();
    }

    /**
     * Server and client tick one after the other on the caller's thread. In the game, the
     * integrated server runs on its own thread, and the two sides only meet through queued
     * packets.
     */
    private void tickOnce() {
        NetworkRegistry.runQueuedWork(true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(HAS_TIME, server));
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(HAS_TIME, level));
        server.tickServer(HAS_TIME);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(HAS_TIME, level));
        player.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(HAS_TIME, server));
        syncPlayer();
        NetworkRegistry.runQueuedWork(false);
        client.tick();
    }

    // ---- player actions ----

    /** The player uses the main-hand item on the face of the block at pos: first on the client, then on the server. */
    public static InteractionResult useItemOn(BlockPos pos, Direction face) {
        GameLauncher game = start();
        game.syncPlayer();
        Vec3 location = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        BlockHitResult hit = new BlockHitResult(location, face, pos, false);
        game.client.hitResult = hit;
        // As the game's client: the use packet goes to the server whatever the client's own result was.
        game.useItemOn(game.client.player, game.client.level, InteractionHand.MAIN_HAND, hit);
        InteractionResult result = game.useItemOn(game.player, game.level, InteractionHand.MAIN_HAND, hit);
        game.syncPlayer();
        return result;
    }

    private InteractionResult useItemOn(Player user, Level where, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        ItemStack stack = user.getItemInHand(hand);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(user, hand, pos));
        if (event.isCanceled()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(where, user, hand, stack, hit);
        if (!event.getUseItem().isFalse()) {
            InteractionResult first = stack.isEmpty() ? InteractionResult.PASS : stack.getItem().onItemUseFirst(stack, context);
            if (first != InteractionResult.PASS) return first;
        }
        boolean holding = !user.getMainHandItem().isEmpty() || !user.getOffhandItem().isEmpty();
        boolean bypassBlock = user.isShiftKeyDown() && holding;
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !bypassBlock)) {
            BlockState state = where.getBlockState(pos);
            ItemInteractionResult itemResult = state.useItemOn(user.getItemInHand(hand), where, user, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult blockResult = state.useWithoutItem(where, user, hit);
                if (blockResult.consumesAction()) return blockResult;
            }
        }
        boolean useItem = event.getUseItem() == TriState.DEFAULT
                ? !stack.isEmpty() && !user.getCooldowns().isOnCooldown(stack.getItem()) : event.getUseItem().isTrue();
        if (!useItem) return InteractionResult.PASS;
        if (where.isClientSide) return stack.getItem().useOn(context);
        return placeItemIntoWorld(context, user, stack);
    }

    /** The player uses the main-hand item in the air (nothing targeted): first on the client, then on the server. */
    public static InteractionResult useItem() {
        GameLauncher game = start();
        game.syncPlayer();
        game.client.hitResult = null;
        // As in the game, the use packet goes to the server whatever the client's own result.
        game.useItem(game.client.player, game.client.level);
        InteractionResult result = game.useItem(game.player, game.level);
        game.syncPlayer();
        return result;
    }

    private InteractionResult useItem(Player user, Level where) {
        ItemStack stack = user.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty() || user.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        net.minecraft.world.InteractionResultHolder<ItemStack> held = stack.getItem().use(where, user, InteractionHand.MAIN_HAND);
        if (held.getObject() != stack) user.setItemInHand(InteractionHand.MAIN_HAND, held.getObject());
        return held.getResult();
    }

    /**
     * NeoForge's server-side useOn: block changes are captured while the item acts, then each is confirmed by an
     * EntityPlaceEvent (and gets its onPlace) or, when cancelled, all are reverted and the stack is given back.
     */
    private InteractionResult placeItemIntoWorld(UseOnContext context, Player user, ItemStack stack) {
        Level where = context.getLevel();
        ItemStack before = stack.copy();
        where.captureBlockSnapshots = true;
        InteractionResult result;
        try {
            result = stack.getItem().useOn(context);
        } finally {
            where.captureBlockSnapshots = false;
        }
        Map<BlockPos, BlockState> snapshots = new LinkedHashMap<>(where.capturedBlockSnapshots);
        where.capturedBlockSnapshots.clear();
        if (!result.consumesAction()) return result;
        boolean cancelled = false;
        for (BlockPos pos : snapshots.keySet())
            cancelled |= NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(where, pos, where.getBlockState(pos), user)).isCanceled();
        if (cancelled) {
            List<Map.Entry<BlockPos, BlockState>> reverse = new ArrayList<>(snapshots.entrySet());
            for (int i = reverse.size() - 1; i >= 0; i--) where.setBlock(reverse.get(i).getKey(), reverse.get(i).getValue(), Block.UPDATE_ALL);
            user.setItemInHand(context.getHand(), before);
            return InteractionResult.FAIL;
        }
        for (Map.Entry<BlockPos, BlockState> snapshot : snapshots.entrySet()) {
            BlockState placed = where.getBlockState(snapshot.getKey());
            placed.onPlace(where, snapshot.getKey(), snapshot.getValue(), false);
        }
        return result;
    }

    /** The player breaks the block at pos (hitting its top face): client prediction first, then the server. */
    public static boolean breakBlock(BlockPos pos) {
        // The block breaks at once on a single call. There is no mining progress over ticks, as
        // the game has for blocks that are not broken instantly. No reach or game-mode check is
        // made before the events are posted.
        GameLauncher game = start();
        game.syncPlayer();
        LocalPlayer local = game.client.player;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(local, pos)).isCanceled()) return false;
        ClientLevel clientLevel = game.client.level;
        BlockState clientState = clientLevel.getBlockState(pos);
        if (!clientState.isAir()) {
            clientState.getBlock().playerWillDestroy(clientLevel, pos, clientState, local);
            clientLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        }
        boolean broken = game.destroyBlock(pos);
        game.sendBlockChange(pos); // the server's answer: the block as it is now
        game.syncPlayer();
        return broken;
    }

    private boolean destroyBlock(BlockPos pos) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos)).isCanceled()) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (player.getAbilities().instabuild) return removed;
        ItemStack tool = player.getMainHandItem().copy();
        boolean canHarvest = !destroyed.requiresCorrectToolForDrops() || tool.getItem().isCorrectToolForDrops(tool, destroyed);
        if (removed && canHarvest) block.playerDestroy(level, player, pos, destroyed, blockEntity, tool);
        return removed;
    }

    /**
     * The player crafts once as at a crafting table: the grid's stacks (2x2 or 3x3, row by row) find their recipe in the
     * recipe manager; the result is given to the player, each ingredient loses one and a remaining item (such as a
     * returned tool) is left in its slot, or given to the player when the slot still holds something. Returns the
     * result, or EMPTY when no recipe matches.
     */
    public static ItemStack craft(ItemStack... grid) {
        GameLauncher game = start();
        int width = (int) Math.sqrt(grid.length);
        CraftingInput input = CraftingInput.of(width, width, List.of(grid));
        CraftingRecipe recipe = game.recipes.getRecipeFor(input, game.level).orElse(null);
        if (recipe == null) return ItemStack.EMPTY;
        ItemStack result = recipe.assemble(input, game.level.registryAccess());
        NonNullList<ItemStack> remaining = recipe.getRemainingItems(input);
        for (int slot = 0; slot < grid.length; slot++) {
            if (!grid[slot].isEmpty()) grid[slot].shrink(1);
            if (remaining.get(slot).isEmpty()) continue;
            if (grid[slot].isEmpty()) grid[slot] = remaining.get(slot);
            else game.player.getInventory().placeItemBackInInventory(remaining.get(slot));
        }
        game.player.getInventory().placeItemBackInInventory(result.copy());
        game.syncPlayer();
        return result;
    }

    /** Runs a command line as the player through the registered commands; the output is what the player was sent. */
    public static CommandResult runCommand(String line) {
        GameLauncher game = start();
        List<String> output = new ArrayList<>();
        int chatBefore = game.player.chatMessages.size();
        CommandSourceStack source = new CommandSourceStack(game.level, game.player.position(), game.player.permissionLevel, game.player,
                message -> output.add(message.getString()));
        int result;
        try {
            result = game.commands.getDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            output.add(e.getMessage());
            result = 0;
        } catch (RuntimeException e) {
            // As the game does: the command fails with the error's message.
            output.add("An unexpected error occurred trying to execute that command: " + e);
            result = 0;
        }
        for (Component message : game.player.chatMessages.subList(chatBefore, game.player.chatMessages.size())) output.add(message.getString());
        return new CommandResult(result, output);
    }

    /** Runs every @GameTest of the mod's @GameTestHolder classes on the server level, each at its own origin. */
    public static List<GameTestResult> runGameTests() {
        GameLauncher game = start();
        List<GameTestResult> results = new ArrayList<>();
        int index = 0;
        for (Class<?> holder : game.modClasses) {
            GameTestHolder annotation = holder.getAnnotation(GameTestHolder.class);
            if (annotation == null) continue;
            if (System.getProperty("neoforge.enabledGameTestNamespaces") == null)
                System.setProperty("neoforge.enabledGameTestNamespaces", annotation.value());
            List<Method> tests = new ArrayList<>();
            for (Method method : holder.getDeclaredMethods())
                if (method.isAnnotationPresent(GameTest.class) && Modifier.isStatic(method.getModifiers())) tests.add(method);
            tests.sort(Comparator.comparing(Method::getName));
            for (Method test : tests) {
                String name = annotation.value() + ":" + holder.getSimpleName().toLowerCase() + "." + test.getName().toLowerCase();
                BlockPos origin = new BlockPos(1000 + 32 * index++, 100, 1000);
                results.add(game.runGameTest(name, test, origin));
            }
        }
        return results;
    }

    private GameTestResult runGameTest(String name, Method test, BlockPos origin) {
        List<ServerPlayer> mocks = new ArrayList<>();
        GameTestHelper helper = new GameTestHelper(level, origin, () -> {
            ServerPlayer mock = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "test-mock-player"));
            mock.moveTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            server.getPlayerList().placeNewPlayer(mock);
            mocks.add(mock);
            return mock;
        });
        try {
            test.setAccessible(true);
            // The test method runs once and its success is read right after it returns, with no
            // ticks in between. The game's test runner instead ticks the level until the test
            // succeeds or its timeoutTicks run out. A test that waits on later ticks therefore
            // reports the timeout message here, even though no ticks were run.
            test.invoke(null, helper);
            return helper.hasSucceeded() ? new GameTestResult(name, true, "passed")
                    : new GameTestResult(name, false, "did not succeed within " + test.getAnnotation(GameTest.class).timeoutTicks() + " ticks");
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (!(cause instanceof GameTestAssertException)) cause.printStackTrace();
            return new GameTestResult(name, false, cause instanceof GameTestAssertException ? cause.getMessage() : cause.toString());
        } finally {
            for (ServerPlayer mock : mocks) {
                mock.discard();
                server.getPlayerList().getPlayers().remove(mock);
            }
        }
    }

    /** What the mod registered: blocks, items, block entities, menus (the ids outside the host's namespaces), payload types, node types. */
    public static Map<String, List<String>> registered() {
        GameLauncher game = start();
        Map<String, List<String>> out = new LinkedHashMap<>();
        out.put("blocks", modIds(BuiltInRegistries.BLOCK));
        out.put("items", modIds(BuiltInRegistries.ITEM));
        out.put("block entities", modIds(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        out.put("menus", modIds(BuiltInRegistries.MENU));
        out.put("payload types", new TreeSet<>(NetworkRegistry.payloads().keySet().stream().map(ResourceLocation::toString).toList()).stream().toList());
        out.put("node types", game.nodeTypes());
        return out;
    }

    private static List<String> modIds(Registry<?> registry) {
        List<String> ids = new ArrayList<>();
        for (ResourceLocation id : registry.keySet())
            if (!id.getNamespace().equals("minecraft") && !id.getNamespace().equals("neoforge")) ids.add(id.toString());
        ids.sort(null);
        return ids;
    }

    /** The ids of the entries of a mod's public static no-argument allNodes() list, when the mod has one. */
    private List<String> nodeTypes() {
        List<String> ids = new ArrayList<>();
        for (Class<?> type : modClasses) {
            try {
                Method all = type.getMethod("allNodes");
                if (!Modifier.isStatic(all.getModifiers()) || !List.class.isAssignableFrom(all.getReturnType())) continue;
                for (Object node : (List<?>) all.invoke(null)) {
                    Method id = node.getClass().getMethod("id");
                    id.trySetAccessible();
                    ids.add(String.valueOf(id.invoke(node)));
                }
            } catch (NoSuchMethodException e) {
                // not this class
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("allNodes of " + type.getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
        return ids;
    }

    /** The player leaves and the server stops (the game's exit); the game cannot be used afterwards. */
    public static void stop() {
        GameLauncher game = start();
        // Only the logout and stopped events are posted. The game also posts ServerStoppingEvent
        // before stopping and saves the world, and neither happens in this stub.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(game.player));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(game.server));
    }

    public static void main(String[] args) {
        start();
        for (Map.Entry<String, List<String>> entry : registered().entrySet())
            System.out.println(entry.getKey() + " (" + entry.getValue().size() + "): " + String.join(", ", entry.getValue()));
        tick(20);
        int exit = 0;
        if (args.length > 0 && args[0].equals("--gametests")) {
            List<GameTestResult> results = runGameTests();
            int failed = 0;
            for (GameTestResult result : results) {
                System.out.println((result.passed() ? "PASS " : "FAIL ") + result.name() + (result.passed() ? "" : ": " + result.message()));
                if (!result.passed()) failed++;
            }
            System.out.println("game tests: " + results.size() + " run, " + (results.size() - failed) + " passed, " + failed + " failed");
            if (failed > 0 || results.isEmpty()) exit = 1;
        } else if (args.length > 0) {
            String line = String.join(" ", args);
            CommandResult result = runCommand(line);
            System.out.println("/" + line + " -> " + result.result());
            for (String output : result.output()) System.out.println("  " + output);
            tick(20);
        }
        stop();
        System.exit(exit);
    }
}
