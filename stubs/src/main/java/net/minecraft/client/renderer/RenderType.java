// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType (host type): only what OmniControl calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {

    /**
     * The built-in layers carry no shards here, so solid, cutout and translucent differ only by
     * name, unlike the game, whose layers set shader, texture and lightmap states.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304,
            CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432,
            CompositeState.builder().createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432,
            CompositeState.builder().createCompositeState(true));
    private static final RenderType TEXT_BACKGROUND = create("text_background", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP,
            VertexFormat.Mode.QUADS, 256, CompositeState.builder().createCompositeState(false));
    private static final Map<String, RenderType> ENTITY_TYPES = new ConcurrentHashMap<>();

    protected RenderType(String name) {
        super(name);
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TYPES.computeIfAbsent("entity_translucent:" + texture, name -> create("entity_translucent",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                CompositeState.builder().setTextureState(new TextureStateShard(texture)).createCompositeState(true)));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return ENTITY_TYPES.computeIfAbsent("entity_cutout_no_cull:" + texture, name -> create("entity_cutout_no_cull",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                CompositeState.builder().setTextureState(new TextureStateShard(texture)).setCullState(NO_CULL)
                        .createCompositeState(true)));
    }

    /**
     * Format, mode and buffer size are ignored: the result keeps only the name and state, used for
     * identity and toString, where the game's types also set up a vertex buffer of that format and
     * size.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    CompositeState state) {
        return new CompositeRenderType(name, state);
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, CompositeState state) {
            super(name);
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;
        private final boolean outline;

        CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = List.copyOf(states);
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState" + states + (outline ? "[outline]" : "");
        }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> states = new ArrayList<>();

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setTextureState(TextureStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                states.add(state);
                return this;
            }

            /**
             * Shards keep the order of the setter calls and unset kinds are simply absent, and
             * setting one kind twice keeps both, where the game's builder starts every slot at a
             * default and a later set replaces the earlier one.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(states, outline);
            }
        }
    }
}
