/*
 * Describes what an item gives when printed: a material, a feedstock form (dust or fiber), a
 * category, units per item and an ARGB color. An explicit table keyed by item id is filled at
 * class load with vanilla metals, woods and leather, and register adds to it or replaces entries.
 * Lookups try that table first, then fall back to suffix rules on the item path. palette walks the
 * whole item registry in id order and keeps one source for each material and form pair.
 */
package com.pelredex.omnicontrol.api.material;

import com.pelredex.omnicontrol.material.FeedstockItems;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Printable material sources, registered explicitly or recognized by item-name convention. */
public final class PrintableMaterials {
    public enum Category{METAL,WOOD,ORGANIC,MINERAL,CRYSTAL}
    /**
     * The unit count must be 1 to 64, or the constructor throws IllegalArgumentException; the
     * color is not checked.
     */
    public record Source(ResourceLocation material,ResourceLocation form,Category category,int unitsPerItem,int colorArgb){public Source{if(material==null||form==null||category==null||unitsPerItem<1||unitsPerItem>64)throw new IllegalArgumentException("Invalid printable material source");}}
    /**
     * The map is concurrent, so register can run alongside lookups. Any entry here takes priority
     * over the suffix rules for that item id.
     */
    private static final Map<ResourceLocation,Source>EXPLICIT=new ConcurrentHashMap<>();
    static{builtin("iron_ingot","iron",FeedstockItems.DUST,Category.METAL,8,0xFFD1D1D1);builtin("gold_ingot","gold",FeedstockItems.DUST,Category.METAL,8,0xFFFFCC45);builtin("copper_ingot","copper",FeedstockItems.DUST,Category.METAL,8,0xFFCE784B);builtin("oak_log","oak",FeedstockItems.FIBER,Category.WOOD,64,0xFF835436);builtin("oak_planks","oak",FeedstockItems.FIBER,Category.WOOD,16,0xFF835436);for(String species:List.of("spruce","birch","jungle","acacia","dark_oak","mangrove","cherry","crimson","warped")){builtin(species+(species.equals("crimson")||species.equals("warped")?"_stem":"_log"),species,FeedstockItems.FIBER,Category.WOOD,64,0xFF835436);builtin(species+"_planks",species,FeedstockItems.FIBER,Category.WOOD,16,0xFF835436);}builtin("leather","leather",FeedstockItems.FIBER,Category.ORGANIC,16,0xFFA56B43);}
    /** Declared color for a material and form, or a fallback chosen by form. */
    public static int defaultColor(ResourceLocation material,ResourceLocation form){
        // A ConcurrentHashMap has no fixed iteration order, so when several sources share a
        // material and form, any one of their colors may be returned. Otherwise fiber falls back
        // to tan and every other form to the gray that conventional ingots use.
        return EXPLICIT.values().stream().filter(s->s.material().equals(material)&&s.form().equals(form))
                .mapToInt(Source::colorArgb).findFirst()
                .orElse(form.equals(FeedstockItems.FIBER) ? 0xFFB58B59 : 0xFFC4C7CC);
    }
    private PrintableMaterials(){}
    /** Registers an explicit source for an item id. */
    public static void register(ResourceLocation itemId,Source source){if(itemId==null||source==null)throw new IllegalArgumentException("Missing source registration");EXPLICIT.put(itemId,source);}
    /**
     * A null or empty stack gives nothing. Only the item's registry id is used, not its
     * components.
     */
    public static Optional<Source>forInput(ItemStack stack){if(stack==null||stack.isEmpty())return Optional.empty();return forItemId(BuiltInRegistries.ITEM.getKey(stack.getItem()));}
    /**
     * An explicit entry wins. Otherwise the suffix rules apply, and an id that matches none of
     * them gives an empty result.
     */
    public static Optional<Source>forItemId(ResourceLocation itemId){if(itemId==null)return Optional.empty();Source explicit=EXPLICIT.get(itemId);return Optional.ofNullable(explicit!=null?explicit:conventional(itemId));}
    /** Live registry lookup for an item. */
    public static Optional<Source>forInput(Item item){return forInput(new ItemStack(item));}
    /** Stable snapshot holding the first source, by item id, for each material and form. */
    public static List<Source>palette(){Map<FeedstockKey,Source>sources=new LinkedHashMap<>();BuiltInRegistries.ITEM.keySet().stream().sorted(Comparator.comparing(ResourceLocation::toString)).map(PrintableMaterials::forItemId).flatMap(Optional::stream).forEach(source->sources.putIfAbsent(new FeedstockKey(source.material(),source.form()),source));return List.copyOf(sources.values());}
    /**
     * Both the source item and its material are placed in the minecraft namespace.
     */
    private static void builtin(String sourceItem,String material,ResourceLocation form,Category category,int units,int color){EXPLICIT.put(ResourceLocation.withDefaultNamespace(sourceItem),new Source(ResourceLocation.withDefaultNamespace(material),form,category,units,color));}
    /**
     * Suffixes are checked in order, and the material is the path with the suffix removed, in the
     * item's namespace. An item with path tin_ingot becomes tin dust, METAL, 8 units. _gem cuts 4
     * characters and _crystal cuts 8. Ids that are registered explicitly, such as
     * minecraft:iron_ingot, never reach this method.
     */
    private static Source conventional(ResourceLocation itemId){String path=itemId.getPath();if(path.endsWith("_ingot"))return source(itemId,path.substring(0,path.length()-6),FeedstockItems.DUST,Category.METAL,8,0xFFC4C7CC);if(path.endsWith("_planks"))return source(itemId,path.substring(0,path.length()-7),FeedstockItems.FIBER,Category.WOOD,16,0xFFB58B59);if(path.endsWith("_wool"))return source(itemId,path.substring(0,path.length()-5),FeedstockItems.FIBER,Category.ORGANIC,16,0xFFE2DCCF);if(path.endsWith("_gem")||path.endsWith("_crystal")){int suffix=path.endsWith("_gem")?4:8;return source(itemId,path.substring(0,path.length()-suffix),FeedstockItems.DUST,Category.CRYSTAL,8,0xFFA6D7EA);}return null;}
    /**
     * A path that is only the suffix leaves a blank material, and then there is no source at all.
     */
    private static Source source(ResourceLocation itemId,String materialPath,ResourceLocation form,Category category,int units,int color){if(materialPath.isBlank())return null;return new Source(ResourceLocation.fromNamespaceAndPath(itemId.getNamespace(),materialPath),form,category,units,color);}
}
