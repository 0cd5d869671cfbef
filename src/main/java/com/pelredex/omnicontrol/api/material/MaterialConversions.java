/*
 * Keeps a table from items to a material and a size in ninths, where an ingot or gem is 9, a
 * nugget 1 and a block 81. The table is filled on first use with vanilla iron, gold, copper,
 * diamond, emerald and leather, and grows through explicit register calls and tag-based discover
 * runs. From that table it builds Conversion records: form-to-form trades at gcd-reduced ratios,
 * breakdown of an item into dust scaled by the world yield, rebuilding an item from dust, and wood
 * into fiber or board substrate. choices lists the options for a stack, and automatic picks one.
 */
package com.pelredex.omnicontrol.api.material;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.material.FeedstockItems;
import com.pelredex.omnicontrol.material.MaterialMigration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MaterialConversions {
    public record Form(ResourceLocation material, String form, Item item, int ninths) {}
    /** Normalized conversion: inputCount input items become outputCount output items. */
    public record Conversion(ItemStack input,int inputCount,ItemStack output,int outputCount,String form,int yield){
        /**
         * Rounds the available amount down to a whole number of batches and caps it at int range:
         * with inputCount 9 and 20 available it gives 18.
         */
        public int completeInput(long available){return (int)Math.min(Integer.MAX_VALUE,available/inputCount*inputCount);}
        public int yield(){return yield;}
    }
    /**
     * FORMS keeps insertion order, so forms() and the identity reuse in discover see entries in
     * registration order. DISCOVERED marks entries that came from tags so discover can drop and
     * rebuild them without touching explicit ones, and ready makes initialize run once.
     */
    private static final Map<Item,Form> FORMS=new LinkedHashMap<>(); private static final Set<Item> DISCOVERED=new HashSet<>(); private static boolean ready;
    private MaterialConversions(){}
    /**
     * Throws IllegalArgumentException unless ninths is 1 to 9000 and the form is 1 to 32 lowercase
     * letters or underscores. Removing the item from DISCOVERED lets an explicit entry survive the
     * next discover. Registering the same item again replaces its entry but keeps its original
     * position in the map.
     */
    public static synchronized void register(Item item,ResourceLocation material,String form,int ninths){if(ninths<1||ninths>9000||!form.matches("[a-z_]{1,32}"))throw new IllegalArgumentException("Invalid material equivalence");DISCOVERED.remove(item);FORMS.put(item,new Form(material,form,item,ninths));}
    /**
     * ready is set before anything is registered, so repeated calls return at once. Only iron and
     * gold get nuggets, and leather is a single 9-ninths sheet.
     */
    public static synchronized void initialize(){if(ready)return;ready=true;registerFamily("iron",Items.IRON_INGOT,Items.IRON_NUGGET,Items.IRON_BLOCK);registerFamily("gold",Items.GOLD_INGOT,Items.GOLD_NUGGET,Items.GOLD_BLOCK);register(Items.COPPER_INGOT,ResourceLocation.withDefaultNamespace("copper"),"ingot",9);register(Items.COPPER_BLOCK,ResourceLocation.withDefaultNamespace("copper"),"block",81);register(Items.DIAMOND,ResourceLocation.withDefaultNamespace("diamond"),"gem",9);register(Items.DIAMOND_BLOCK,ResourceLocation.withDefaultNamespace("diamond"),"block",81);register(Items.EMERALD,ResourceLocation.withDefaultNamespace("emerald"),"gem",9);register(Items.EMERALD_BLOCK,ResourceLocation.withDefaultNamespace("emerald"),"block",81);register(Items.LEATHER,ResourceLocation.withDefaultNamespace("leather"),"sheet",9);}

    /** Expands compatible metal/gem tags only for items not already claimed by an explicit identity. */
    public static synchronized void discover(){initialize();for(Item item:List.copyOf(DISCOVERED))FORMS.remove(item);DISCOVERED.clear();
        // Items that still have an entry here are explicit and are skipped. Each item's tags are
        // tried in sorted id order and the first one that matches wins, which keeps the results
        // the same between runs. The four prefixes never overlap, so the unordered Map.of does not
        // change the result. A tag path such as ingots/tin joins an existing minecraft:tin entry
        // if one is registered; otherwise it becomes the item's own namespace plus tin. Materials
        // with characters outside [a-z0-9_] are ignored.
        for(Item item:BuiltInRegistries.ITEM){if(FORMS.containsKey(item))continue;for(TagKey<Item>tag:item.builtInRegistryHolder().tags().sorted(Comparator.comparing(t->t.location().toString())).toList()){ResourceLocation id=tag.location();String path=id.getPath();String form=null,material=null;int ninths=0;for(var pair:Map.of("ingots/","ingot","nuggets/","nugget","gems/","gem","storage_blocks/","block").entrySet()){if(path.startsWith(pair.getKey())){form=pair.getValue();material=path.substring(pair.getKey().length());ninths=form.equals("nugget")?1:form.equals("block")?81:9;break;}}if(form==null||!material.matches("[a-z0-9_]+"))continue;ResourceLocation itemId=BuiltInRegistries.ITEM.getKey(item);String key=material;ResourceLocation identity=FORMS.values().stream().map(Form::material).filter(m->m.getNamespace().equals("minecraft")&&m.getPath().equals(key)).findFirst().orElse(ResourceLocation.fromNamespaceAndPath(itemId.getNamespace(),material));register(item,identity,form,ninths);DISCOVERED.add(item);break;}}}
    /**
     * Registers the ingot (9), nugget (1) and block (81) under one minecraft-namespace material.
     */
    private static void registerFamily(String name,Item ingot,Item nugget,Item block){ResourceLocation id=ResourceLocation.withDefaultNamespace(name);register(ingot,id,"ingot",9);register(nugget,id,"nugget",1);register(block,id,"block",81);}
    /**
     * Returns the forms in map order, so vanilla entries come before discovered ones.
     */
    public static synchronized List<Form> forms(ResourceLocation material){initialize();return FORMS.values().stream().filter(form->form.material.equals(material)).toList();}
    /**
     * Adds the three names that appear only in dust, wood and substrate conversions, so callers
     * see them even though no item form has them.
     */
    public static synchronized Set<String> formNames(){initialize();TreeSet<String>names=new TreeSet<>();FORMS.values().forEach(f->names.add(f.form));names.add("fiber");names.add("substrate");names.add("unfired_bar");return Set.copyOf(names);}
    /**
     * The lookup uses only the item and ignores components, so callers compare components
     * themselves.
     */
    public static synchronized Optional<Form> form(ItemStack stack){initialize();return Optional.ofNullable(FORMS.get(stack.getItem()));}
    /** Resolve the world's pinned yield. */
    public static int yield(){return MaterialMigration.pinnedWorldYield();}

    /**
     * Returns nothing when the yield is outside 1 to 128. Dust is the only feedstock form that
     * gets past this point. A plain item must have a registered form and carry no components
     * beyond its defaults. Omni dust has just one choice: yield dust becomes one unfired bar.
     */
    public static List<Conversion>choices(ItemStack input,int yield){if(input.isEmpty()||yield<1||yield>128)return List.of();List<Conversion>wood=woodChoices(input,yield);if(!wood.isEmpty())return wood;FeedstockKey key=FeedstockItems.key(input);Form source=form(input).orElse(null);if(key!=null&&!key.form().equals(FeedstockItems.DUST))return List.of();if(key==null&&(source==null||!ItemStack.isSameItemSameComponents(input,new ItemStack(source.item))))return List.of();ResourceLocation material=key==null?source.material:key.material();ArrayList<Conversion>result=new ArrayList<>();if(key!=null&&key.material().equals(ResourceLocation.parse("omnicontrol:omni")))result.add(new Conversion(input.copyWithCount(1),yield,new ItemStack(OmniControl.UNFIRED_OMNI_BAR.get()),1,"unfired_bar",yield));
            // A plain item first gets its dust breakdown, then one trade into each other form of
            // its material. Both sides are divided by the gcd of their ninths. Ingot (9) to block
            // (81) has gcd 9, so 9 ingots make 1 block, and ingot to nugget gives 1 ingot for 9
            // nuggets. These trades do not scale with yield. Dust instead gets a reconstruct
            // choice for each form.
            if(key!=null&&key.material().equals(ResourceLocation.parse("omnicontrol:omni")))return List.copyOf(result);if(key==null)breakdown(input,List.of(),yield).ifPresent(result::add);for(Form destination:forms(material)){if(key!=null)reconstruct(input,new ItemStack(destination.item),List.of(),yield).ifPresent(result::add);else if(destination.item!=source.item){int div=gcd(source.ninths,destination.ninths);result.add(new Conversion(input.copyWithCount(1),destination.ninths/div,new ItemStack(destination.item),source.ninths/div,destination.form,yield));}}return List.copyOf(result);}
    /** Stable key grouping selectable alternatives by output item. */
    public static String choiceKey(Conversion conversion){return BuiltInRegistries.ITEM.getKey(conversion.output().getItem()).toString();}
    /**
     * Euclid's algorithm, for example gcd(9,81): (9,81) to (81,9) to (9,0), which gives 9.
     */
    private static int gcd(int a,int b){while(b!=0){int c=a%b;a=b;b=c;}return a;}

    /**
     * An empty allowed list means any form is allowed. The rule is 9 items give ninths times yield
     * dust, reduced by the gcd. For an ingot at yield 4, 36 and 9 have gcd 9, so 1 ingot gives 4
     * dust. For a nugget at yield 4, 9 nuggets give 4 dust. multiplyExact throws
     * ArithmeticException on overflow.
     */
    public static Optional<Conversion> breakdown(ItemStack input,List<String> allowed,int yield){Form form=form(input).orElse(null);if(form==null||!allowed.isEmpty()&&!allowed.contains(form.form))return Optional.empty();if(!ItemStack.isSameItemSameComponents(input,new ItemStack(form.item)))return Optional.empty();int dust=Math.multiplyExact(form.ninths,yield);int div=gcd(dust,9);return Optional.of(new Conversion(input.copyWithCount(1),9/div,FeedstockItems.create(form.material,FeedstockItems.DUST,1),dust/div,form.form,yield));}
    /**
     * This is the inverse of breakdown: ninths times yield dust makes 9 items, reduced the same
     * way, so at yield 4 4 dust make 1 ingot. The dust's material must match the requested item's
     * form, and omni dust is refused.
     */
    public static Optional<Conversion> reconstruct(ItemStack dust,ItemStack requested,List<String> allowed,int yield){FeedstockKey key=FeedstockItems.key(dust);Form form=form(requested).orElse(null);if(key==null||!key.form().equals(FeedstockItems.DUST)||key.material().equals(ResourceLocation.parse("omnicontrol:omni"))||form==null||!key.material().equals(form.material)||!allowed.isEmpty()&&!allowed.contains(form.form))return Optional.empty();int count=Math.multiplyExact(form.ninths,yield);int div=gcd(count,9);return Optional.of(new Conversion(dust.copyWithCount(1),count/div,new ItemStack(form.item),9/div,form.form,yield));}
    /** Wood first; otherwise break down, or reconstruct the first allowed shape the input can fully pay for, in priority order. */
    public static Optional<Conversion> automatic(ItemStack input,List<String> allowed,int yield){List<Conversion>wood=woodChoices(input,yield);if(!wood.isEmpty())return wood.stream().filter(c->(allowed.isEmpty()?c.form().equals("fiber"):allowed.contains(c.form()))&&input.getCount()>=c.inputCount()).findFirst();FeedstockKey key=FeedstockItems.key(input);if(key==null)return breakdown(input,allowed,yield);if(key.material().equals(ResourceLocation.parse("omnicontrol:omni"))&&key.form().equals(FeedstockItems.DUST))return input.getCount()>=yield?choices(input,yield).stream().filter(c->c.form().equals("unfired_bar")).findFirst():Optional.empty();List<Form>valid=forms(key.material());List<String>priority=allowed.isEmpty()?List.of("ingot","gem","sheet"):allowed;for(String name:priority)for(Form form:valid)if(form.form.equals(name)){Optional<Conversion>conversion=reconstruct(input,new ItemStack(form.item),allowed,yield);if(conversion.isPresent()&&input.getCount()>=conversion.get().inputCount)return conversion;}return Optional.empty();}

    /**
     * Fiber feedstock always gives 16 fiber for one substrate. A plain wood item qualifies only
     * when its unit count divides by 16 and it carries no changed components. It then offers two
     * choices: all its units as colored fiber, or units/16 substrate. An oak log (64) gives 64
     * fiber or 4 substrate, and oak planks (16) give 16 fiber or 1 substrate.
     */
    private static List<Conversion>woodChoices(ItemStack input,int yield){FeedstockKey key=FeedstockItems.key(input);if(key!=null){if(!key.form().equals(FeedstockItems.FIBER))return List.of();return List.of(new Conversion(input.copyWithCount(1),16,new ItemStack(OmniControl.BOARD_SUBSTRATE.get()),1,"substrate",yield));}PrintableMaterials.Source source=PrintableMaterials.forInput(input).orElse(null);if(source==null||source.category()!=PrintableMaterials.Category.WOOD||source.unitsPerItem()%16!=0||!ItemStack.isSameItemSameComponents(input,new ItemStack(input.getItem())))return List.of();return List.of(new Conversion(input.copyWithCount(1),1,FeedstockItems.create(source.material(),FeedstockItems.FIBER,1,source.colorArgb()),source.unitsPerItem(),"fiber",yield),new Conversion(input.copyWithCount(1),1,new ItemStack(OmniControl.BOARD_SUBSTRATE.get()),source.unitsPerItem()/16,"substrate",yield));}
}
