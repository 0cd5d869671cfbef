// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (host type): only what OmniControl calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    /** Host: operator level of this player (the single-player owner with cheats: 4). */
    public int permissionLevel = 4;
    /** Host: chat messages sent to this player. */
    public final List<Component> chatMessages = new ArrayList<>();
    /** Host: action-bar (overlay) messages sent to this player. */
    public final List<Component> overlayMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public MinecraftServer getServer() { return server; }

    @Override public boolean mayInteract(net.minecraft.world.level.Level level, BlockPos pos) {
        return super.mayInteract(level, pos) && level.mayInteract(this, pos);
    }

    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        (actionBar ? overlayMessages : chatMessages).add(message);
    }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /**
     * Creates the server menu, makes it the open menu, and opens the client side through
     * MenuScreens.open (which returns the client menu, kept as the server menu's remote).
     */
    @Override public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extra = new RegistryFriendlyByteBuf(Unpooled.buffer(), serverLevel().registryAccess());
        if (extraDataWriter != null) extraDataWriter.accept(extra);
        containerMenu = menu;
        menu.remote = MenuScreens.open(menu.getType(), id, provider.getDisplayName(), extra);
        menu.broadcastFullState();
        return OptionalInt.of(id);
    }

    @Override public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.remote = null;
        super.closeContainer();
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }

    /** One server tick: the player tick, then the open menu's broadcast; a menu no longer valid is closed. */
    @Override public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }
}
