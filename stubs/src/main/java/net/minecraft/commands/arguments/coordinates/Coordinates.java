// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates (host type): only what the stand-ins call.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public interface Coordinates {
    BlockPos getBlockPos(CommandSourceStack source);
}
