/*
 * Draws the covers held by a block entity by clipping each cover block's baked model quads to the
 * parts of its box that no other cover hides. render asks mesh for pieces; mesh collects this
 * entity's cover boxes plus those of neighbouring cover owners, shifted into this block's
 * coordinates, and builds or reuses cached pieces for that arrangement. resolve turns a block
 * state into per-layer quad groups and marks a group as fallback when its model is not six full
 * unit-cube faces; fallback groups are drawn as flat sprite patches instead. Both caches are
 * static and are wiped whole when they pass their size limits or when clear is called.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.CableCoverGeometry;
import com.pelredex.omnicontrol.CableCovers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class CableCoverRenderer{
    /**
     * One render layer of a resolved model; when fallback is set the quads are not drawn and the
     * sprite is painted over each exposed patch instead.
     */
    private record Group(RenderType layer, List<BakedQuad> quads, boolean fallback, TextureAtlasSprite sprite){}
    private static final Map<BlockState, List<Group>> CACHE=new HashMap<>();
    private record CoverBox(BlockState state, AABB box){}
    /**
     * Records compare by value, so any block with the same arrangement of cover states and boxes
     * reuses one cached mesh.
     */
    private record MeshKey(List<CoverBox> local, List<CoverBox> occupied){}
    private record Piece(BlockState state, AABB box, Group group, List<CableCoverGeometry.Patch> patches){}
    private static final Map<MeshKey, List<Piece>> MESHES=new HashMap<>();
    /**
     * Drops both caches, so later renders resolve models again and rebuild every mesh.
     */
    public static void clear(){
        CACHE.clear();
        MESHES.clear();
    }
    private static List<Piece> mesh(BlockEntity entity, CableCovers covers){
        var local=new ArrayList<CoverBox>();
        var occupied=new ArrayList<CoverBox>();
        covers.faces().forEach((face, state)->local.add(new CoverBox(state, covers.bounds(face))));
        occupied.addAll(local);
        // Only neighbours in loaded chunks are read. Their boxes are moved by the direction step;
        // a cover spanning y 0.9 to 1 in the block below becomes y -0.1 to 0 here.
        if(entity.getLevel()!=null)for(var direction:Direction.values()){
            var pos=entity.getBlockPos().relative(direction);
            if(entity.getLevel().hasChunkAt(pos)&&entity.getLevel().getBlockEntity(pos) instanceof CableCovers.Owner other)other.covers().faces().forEach((face, state)->occupied.add(new CoverBox(state, other.covers().bounds(face).move(direction.getStepX(), direction.getStepY(), direction.getStepZ()))));
        }
        // The cache is emptied whole once it holds more than 512 meshes rather than evicting
        // single entries.
        if(MESHES.size()>512)MESHES.clear();
        return MESHES.computeIfAbsent(new MeshKey(List.copyOf(local), List.copyOf(occupied)), key->{
            var pieces=new ArrayList<Piece>();
            for(var cover:key.local()){
                // Blockers are the occupied boxes whose state hides this cover's contact face
                // according to hidesContact.
                var blockers=key.occupied().stream().filter(neighbour->hidesContact(cover.state(), neighbour.state())).map(CoverBox::box).toList();
                var patches=CableCoverGeometry.exposed(cover.box(), blockers);
                for(var group:resolve(cover.state())){
                    var quads=new ArrayList<BakedQuad>();
                    // Each model quad is clipped against every exposed patch on the same face
                    // direction; fallback groups keep no quads and are drawn from the patches.
                    if(!group.fallback())for(var q:group.quads())for(var patch:patches)if(q.getDirection()==patch.face())quads.addAll(clip(q, patch.rect()));
                    pieces.add(new Piece(cover.state(), cover.box(), new Group(group.layer(), List.copyOf(quads), group.fallback(), group.sprite()), patches));
                }
            }
            return List.copyOf(pieces);
        });
    }
    // Between two non-occluding states the contact face is hidden on one side only, chosen by name order.
    private static boolean hidesContact(BlockState source, BlockState other){
        // An occluding neighbour always hides the face, whatever this cover's own state is.
        if(other.canOcclude()) return true;
        if(source.canOcclude()) return false;
        return source.equals(other)||source.toString().compareTo(other.toString())>0;
    }
    /**
     * Splits the quad into its exposed pieces inside rect and returns them as quads, or nothing
     * when the clipped area is degenerate.
     */
    private static List<BakedQuad> clip(BakedQuad quad, CableCoverGeometry.Rect rect){
        var original=quad.getVertices();
        // Four vertices share the array; each one has position at offsets 0 to 2, packed colour at
        // 3 and texture UV at 4 and 5.
        int stride=original.length/4;
        var polygon=new ArrayList<float[]>();
        for(int i=0;i<4;i++){
            int base=i*stride,color=original[base+3];
            // Each point holds x, y, z, u, v and then the four colour bytes from low to high, so
            // clipping can interpolate them all.
            polygon.add(new float[]{Float.intBitsToFloat(original[base]),Float.intBitsToFloat(original[base+1]),Float.intBitsToFloat(original[base+2]),Float.intBitsToFloat(original[base+4]),Float.intBitsToFloat(original[base+5]),color&0xff,(color>>8)&0xff,(color>>16)&0xff,color>>>24});
        }
        int axis=CableCoverGeometry.axis(quad.getDirection());
        // u and v are the two in-plane axes; for axis 1 they are 2 and 0.
        int u=(axis+1)%3,v=(axis+2)%3;
        var clipped=CableCoverGeometry.clip(polygon,u,v,rect);
        // Shoelace sum giving twice the signed area in the face plane.
        double area=0;
        for(int i=0;i<clipped.size();i++){
            var a=clipped.get(i);
            var b=clipped.get((i+1)%clipped.size());
            area+=a[u]*b[v]-b[u]*a[v];
        }
        // Fewer than three points or an area below 1e-9 is dropped.
        if(clipped.size()<3||Math.abs(area)<1.0E-9)return List.of();
        var result=new ArrayList<BakedQuad>();
        if(clipped.size()==4)result.add(quad(quad, clipped, original, stride));
        // Other polygons are split into a fan of triangles, each stored as a quad with a repeated last vertex.
        else for(int i=1;i+1<clipped.size();i++)result.add(quad(quad, List.of(clipped.getFirst(),clipped.get(i),clipped.get(i+1),clipped.get(i+1)), original, stride));
        return result;
    }
    /**
     * Each vertex slot starts as a copy of the source's first vertex, so fields past offset 5 come
     * from that vertex; position, repacked rounded colour and UV are then overwritten.
     */
    private static BakedQuad quad(BakedQuad source, List<float[]> points, int[] original, int stride){
        var data=new int[original.length];
        for(int i=0;i<4;i++){
            System.arraycopy(original, 0, data, i*stride, stride);
            var p=points.get(i);
            int base=i*stride;
            for(int a=0;a<3;a++)data[base+a]=Float.floatToRawIntBits(p[a]);
            data[base+3]=Math.round(p[5])|(Math.round(p[6])<<8)|(Math.round(p[7])<<16)|(Math.round(p[8])<<24);
            data[base+4]=Float.floatToRawIntBits(p[3]);
            data[base+5]=Float.floatToRawIntBits(p[4]);
        }
        return new BakedQuad(data,source.getTintIndex(),source.getDirection(),source.getSprite(),source.isShade(),source.hasAmbientOcclusion());
    }
    /**
     * Resets the random seed to 42 before every quad lookup so that randomised models give the
     * same quads on each call and the cached result stays stable.
     */
    private static List<Group> resolve(BlockState state){
        if(CACHE.size()>2048)CACHE.clear();
        return CACHE.computeIfAbsent(state, s->{
        var random=RandomSource.create(42L);var groups=new ArrayList<Group>();
        try{
            BakedModel model=Minecraft.getInstance().getBlockRenderer().getBlockModel(s);
            for(var layer:model.getRenderTypes(s,random,ModelData.EMPTY)){
                var quads=new ArrayList<BakedQuad>();
                int sides=0;
                // sides counts directions that return any culled-face quads; the unculled quads
                // are added afterwards.
                for(var side:Direction.values()){random.setSeed(42L);var part=model.getQuads(s,side,random,ModelData.EMPTY,layer);if(!part.isEmpty())sides++;quads.addAll(part);}
                random.setSeed(42L);quads.addAll(model.getQuads(s,null,random,ModelData.EMPTY,layer));
                // A group falls back when any side lacks quads, the model uses a custom renderer,
                // or some quad is not a full unit face.
                boolean fallback=sides<6||model.isCustomRenderer()||!fullFaces(quads);
                groups.add(new Group(layer, List.copyOf(quads), fallback, model.getParticleIcon(ModelData.EMPTY)));
            }
        }catch(RuntimeException unsupported){groups.clear();}
        // With no groups, a single fallback group uses the state's chunk render type and particle
        // sprite, or the stone particle sprite if that lookup fails.
        if(groups.isEmpty()){TextureAtlasSprite sprite;try{sprite=Minecraft.getInstance().getBlockRenderer().getBlockModel(s).getParticleIcon();}catch(RuntimeException unsupported){sprite=Minecraft.getInstance().getBlockRenderer().getBlockModel(Blocks.STONE.defaultBlockState()).getParticleIcon();}groups.add(new Group(ItemBlockRenderTypes.getChunkRenderType(s),List.of(),true,sprite));}
        return List.copyOf(groups);
    });}
    /**
     * Every vertex of every quad must lie on its face's plane, 0 or 1 within 0.0001, and inside
     * the unit cube; a north quad needs z of 0 throughout.
     */
    private static boolean fullFaces(List<BakedQuad> quads){
        for(var q:quads){
            int axis=q.getDirection().getAxis()==Direction.Axis.X?0:q.getDirection().getAxis()==Direction.Axis.Y?1:2;
            float plane=q.getDirection().getAxisDirection()==Direction.AxisDirection.POSITIVE?1:0;
            var data=q.getVertices();int stride=data.length/4;
            for(int i=0;i<4;i++){
                if(Math.abs(Float.intBitsToFloat(data[i*stride+axis])-plane)>0.0001f)return false;
                for(int a=0;a<3;a++){float v=Float.intBitsToFloat(data[i*stride+a]);if(v<-0.0001||v>1.0001)return false;}
            }
        }
        return true;
    }
    public static void render(BlockEntity entity,CableCovers covers,PoseStack pose,MultiBufferSource buffers,int light,int overlay){
        for(var piece:mesh(entity,covers)){
            var state=piece.state();var box=piece.box();var group=piece.group();
            // A layer counts as translucent by identity or by a name containing translucent;
            // everything else uses the cutout entity type without culling.
            boolean translucent=group.layer()==RenderType.translucent()||group.layer().toString().toLowerCase(Locale.ROOT).contains("translucent");
            var vertex=buffers.getBuffer(translucent?RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS):RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
            pose.pushPose();
            // Translating to the box corner and scaling by its size maps unit-cube model quads
            // onto the cover box.
            pose.translate(box.minX,box.minY,box.minZ);
            pose.scale((float)box.getXsize(),(float)box.getYsize(),(float)box.getZsize());
            // Fallback patches are tinted with tint index 0.
            if(group.fallback())fallback(vertex,pose,group.sprite(),tint(state,entity,0),light,overlay,piece.patches());
            else for(var quad:group.quads()){
                // Untinted quads are drawn white.
                int rgb=quad.isTinted()?tint(state,entity,quad.getTintIndex()):0xffffff;
                vertex.putBulkData(pose.last(),quad,((rgb>>16)&255)/255f,((rgb>>8)&255)/255f,(rgb&255)/255f,1f,light,overlay,true);
            }
            pose.popPose();
        }
    }
    /**
     * Colour lookup failures give white.
     */
    private static int tint(BlockState state,BlockEntity entity,int index){try{return Minecraft.getInstance().getBlockColors().getColor(state,entity.getLevel(),entity.getBlockPos(),index);}catch(RuntimeException unsupported){return 0xffffff;}}
    /**
     * Draws every patch as one quad on plane 0 or 1 of its face's axis, reusing the rect
     * coordinates as sprite UV and the face direction as the normal.
     */
    private static void fallback(VertexConsumer v,PoseStack pose,TextureAtlasSprite sprite,int rgb,int light,int overlay,List<CableCoverGeometry.Patch> patches){
        for(var patch:patches){
            var face=patch.face();var r=patch.rect();
            int normal=face.getAxis()==Direction.Axis.X?0:face.getAxis()==Direction.Axis.Y?1:2;
            int a=(normal+1)%3,b=(normal+2)%3;int sign=face.getAxisDirection()==Direction.AxisDirection.POSITIVE?1:-1;
            for(var uv:new float[][]{{(float)r.u0(),(float)r.v0()},{(float)r.u1(),(float)r.v0()},{(float)r.u1(),(float)r.v1()},{(float)r.u0(),(float)r.v1()}}){
                float[] p=new float[3];p[normal]=sign>0?1:0;p[a]=uv[0];p[b]=uv[1];
                float[] n=new float[3];n[normal]=sign;
                v.addVertex(pose.last().pose(),p[0],p[1],p[2]).setColor((rgb>>16)&255,(rgb>>8)&255,rgb&255,255).setUv(sprite.getU(uv[0]),sprite.getV(uv[1])).setOverlay(overlay).setLight(light).setNormal(pose.last(),n[0],n[1],n[2]);
            }
        }
    }
}
