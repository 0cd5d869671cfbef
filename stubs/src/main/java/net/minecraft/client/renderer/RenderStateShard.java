// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard (host type): only what OmniControl calls.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected final String name;

    public static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final CullStateShard NO_CULL = new CullStateShard(false);

    /**
     * A shard here carries only its name; the game's shards also take setup and clear actions that
     * change render state, which these never run.
     */
    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shader) {
            super("shader[" + shader + "]");
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]");
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[color=" + color + ",depth=" + depth + "]");
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull[" + cull + "]");
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(Object texture) {
            super("texture[" + texture + "]");
        }
    }
}
