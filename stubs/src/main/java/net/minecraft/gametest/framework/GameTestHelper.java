// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper (host type): only what OmniControl calls.
package net.minecraft.gametest.framework;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A game test's view of its structure: positions relative to origin, acting on a real ServerLevel. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final Supplier<ServerPlayer> mockPlayers;
    private boolean succeeded;

    /** Host: a test placed at origin in level; mockPlayers makes a fresh server player in that level. */
    public GameTestHelper(ServerLevel level, BlockPos origin, Supplier<ServerPlayer> mockPlayers) {
        this.level = level;
        this.origin = origin.immutable();
        this.mockPlayers = mockPlayers;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }

    public void setBlock(BlockPos relative, Block block) { level.setBlock(absolutePos(relative), block.defaultBlockState(), Block.UPDATE_ALL); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos relative) {
        BlockEntity entity = level.getBlockEntity(absolutePos(relative));
        if (entity == null) throw new GameTestAssertException("Missing block entity at " + relative);
        return (T) entity;
    }

    public ServerPlayer makeMockServerPlayerInLevel() { return mockPlayers.get(); }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void succeed() { succeeded = true; }

    /** Host: whether the test called succeed(). */
    public boolean hasSucceeded() { return succeeded; }
}
