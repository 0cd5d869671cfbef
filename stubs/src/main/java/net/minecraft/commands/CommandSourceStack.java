// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (host type): only what OmniControl calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: a level, a position, a permission level, maybe a player, and where replies go. */
public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final ServerPlayer player;
    private final Consumer<Component> output;

    /** Host constructor: replies (successes and failures) go to output. */
    public CommandSourceStack(ServerLevel level, Vec3 position, int permissionLevel, ServerPlayer player, Consumer<Component> output) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.player = player;
        this.output = output;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return position; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw NOT_PLAYER.create();
        return player;
    }

    /**
     * broadcastToAdmins is ignored: the reply only goes to output, where the game, when it is
     * true, also informs other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (output != null) output.accept(message.get());
    }

    public void sendFailure(Component message) {
        if (output != null) output.accept(Component.literal("").append(message).withStyle(net.minecraft.ChatFormatting.RED));
    }
}
