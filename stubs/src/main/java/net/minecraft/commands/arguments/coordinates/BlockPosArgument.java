// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument (host type): only what OmniControl calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** "x y z", each a number or ~ / ~n relative to the source's position. */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final int MIN_Y = -64, MAX_Y = 320;

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    /** Fails for a position outside the world's height (the integrated level keeps every position loaded). */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        // The bounds are fixed at -64 to 319 whatever the level, where the game asks the level for
        // its build height and also fails for unloaded chunks.
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) throw new CommandSyntaxException(() -> "That position is out of this world!");
        return pos;
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        Part x = part(reader);
        expectSpace(reader);
        Part y = part(reader);
        expectSpace(reader);
        Part z = part(reader);
        return source -> {
            Vec3 at = source.getPosition() == null ? Vec3.ZERO : source.getPosition();
            return BlockPos.containing(x.resolve(at.x), y.resolve(at.y), z.resolve(at.z));
        };
    }

    private record Part(boolean relative, double value) {
        double resolve(double origin) { return relative ? origin + value : value; }
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
        reader.skip();
    }

    private static Part part(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected a coordinate");
        if (reader.peek() == '^') throw CommandSyntaxException.at(reader, "Local coordinates are not supported here");
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        if (!reader.canRead() || reader.peek() == ' ') {
            if (relative) return new Part(true, 0);
            throw CommandSyntaxException.at(reader, "Expected a coordinate");
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return new Part(relative, relative ? Double.parseDouble(text) : Integer.parseInt(text));
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Expected integer");
        }
    }
}
