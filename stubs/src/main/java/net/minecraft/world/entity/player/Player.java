// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (host type): only what OmniControl calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    /**
     * Fixed for every pose in this stub; in the game the eye height changes with pose, for example
     * it is lower when crouching or swimming.
     */
    @Override public float getEyeHeight() { return 1.62F; }

    public boolean mayBuild() { return abilities.mayBuild; }

    public boolean hasPermissions(int level) { return false; }

    @Override public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            if (Inventory.isHotbarSlot(inventory.selected)) inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    /** Messages are shown by the client; the server player records them. */
    public void displayClientMessage(Component message, boolean actionBar) {}

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws the stack in front of the player as an item entity (added to the level on the server). */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return drop(stack, throwRandomly, false); }

    /**
     * In this stub throwRandomly and retainOwnership are ignored: the item gets no throw velocity
     * and no thrower is recorded. The game gives it a forward or random motion and records the
     * thrower when ownership is kept.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        if (!level().isClientSide) level().addFreshEntity(entity);
        return entity;
    }

    /** NeoForge's IPlayerExtension: opens a menu whose client side reads the block position from the extra data. */
    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }

    /**
     * In this stub no menu is opened and the result is always empty; the game's server player
     * opens the menu and returns its container id.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) { return OptionalInt.empty(); }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** One game tick of the player: item cooldowns and each carried stack's inventoryTick. */
    @Override public void tick() {
        cooldowns.tick();
        inventory.tick();
    }
}
