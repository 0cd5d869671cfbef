// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (host type; NeoForge's IBlockEntityExtension members included): only what OmniControl calls.
package net.minecraft.world.level.block.entity;

import java.util.IdentityHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class BlockEntity {
    private static final String PERSISTENT_DATA = "NeoForgeData";
    private static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }

    /** Set by the level when the block at this position changes state but keeps its block entity. */
    public void setBlockState(BlockState state) { this.blockState = state; }

    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }

    /** NeoForge: called once the block entity has joined a level (at the start of the level's next block-entity tick). */
    public void onLoad() {
    }

    public void setChanged() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Loads everything saveWithoutMetadata wrote: NeoForge data, attachments and the subclass fields. */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains(PERSISTENT_DATA, 10)) persistentData = tag.getCompound(PERSISTENT_DATA).copy();
        if (tag.contains(ATTACHMENTS_NBT_KEY, 10)) deserializeAttachments(registries, tag.getCompound(ATTACHMENTS_NBT_KEY));
        loadAdditional(tag, registries);
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (persistentData != null) tag.put(PERSISTENT_DATA, persistentData.copy());
        CompoundTag attachments = serializeAttachments(registries);
        if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        return tag;
    }

    /** The data the client receives when the chunk is sent; empty unless a subclass says otherwise. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    /** The packet sent when sendBlockUpdated runs; null sends nothing. */
    public Packet getUpdatePacket() { return null; }

    /** NeoForge: the client's handling of getUpdatePacket's packet. */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null && !tag.isEmpty()) loadWithComponents(tag, registries);
    }

    /** NeoForge: the client's handling of getUpdateTag's data. */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    /** NeoForge: free data that is saved with the block entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- NeoForge data attachments (IAttachmentHolder) ----

    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    /** The attached value; a holder without one gets the type's default, stored from then on. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    /** The serializable attachments by their registry id, or null when there are none. */
    private CompoundTag serializeAttachments(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey());
            Tag saved = id == null ? null : encode(entry.getKey(), entry.getValue());
            if (saved != null) tag.put(id.toString(), saved);
        }
        return tag.isEmpty() ? null : tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(AttachmentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        return codec == null ? null : codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    private void deserializeAttachments(HolderLookup.Provider registries, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type != null && type.codec() != null)
                type.codec().parse(NbtOps.INSTANCE, tag.get(key)).result().ifPresent(value -> attachments.put(type, value));
        }
    }
}
