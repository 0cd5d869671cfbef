/*
 * Passes item exchange requests to a single registered provider. Until one is registered, every
 * exchange fails with a message and no items taken.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Optional bridge to an OmniStorage item exchange provider. */
public final class StorageAccess {
    private static Provider provider;
    public interface Provider { Result exchange(ServerLevel level, BlockPos endpoint, BlockPos controller, List<Request> take, List<ItemStack> give); }
    /**
     * The item is stored at count 1 and the quantity is kept separately, which must be from 1 to
     * 65536.
     */
    public record Request(ItemStack item, int count) { public Request { item = item.copyWithCount(1); if (count < 1 || count > 65536) throw new IllegalArgumentException("Invalid exchange quantity"); } }
    public record Result(boolean success, String message, List<ItemStack> taken) {}
    /**
     * A null provider is rejected, and a later call replaces an earlier one.
     */
    public static void register(Provider value) { provider = Objects.requireNonNull(value); }
    public static Result exchange(ServerLevel level, BlockPos endpoint, BlockPos controller, List<Request> take, List<ItemStack> give) { return provider == null ? new Result(false, "OmniStorage unavailable", List.of()) : provider.exchange(level, endpoint, controller, take, give); }
}
