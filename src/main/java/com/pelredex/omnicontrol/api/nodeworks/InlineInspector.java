/*
 * Callback that fills an inspector panel for a node through a Context of labels, text fields,
 * buttons and messages. Most Context members default to doing nothing, returning empty lists or
 * falling back to labels and buttons, so a minimal context needs only controller, label, button,
 * changed and message.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.api.blueprint.BlueprintCatalog;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.survey.SurveyCatalog;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;

@FunctionalInterface
public interface InlineInspector {
    void build(Program graph,Program.Node node,Context context);

    interface Context {
        record PlayerEntry(UUID id,String name){}
        BlockPos controller();
        void label(String text);
        default List<String> labels(){return List.of();}
        default void text(String title,String value,Consumer<String> changed){label(title+": "+value);}
        /**
         * Unless overridden, transient text is handled exactly like ordinary text.
         */
        default void textTransient(String title,String value,Consumer<String> changed){text(title,value,changed);}
        default void refresh(){}
        default List<BlueprintCatalog.Entry> catalog(){return List.of();}
        default List<SurveyCatalog.Entry> catalogBlocks(){return List.of();}
        default List<PlayerEntry> players(){return List.of();}
        default void thumbnail(int[] colors){}
        /**
         * The fallback draws one numbered button per color; for example, the button labelled
         * "Color 3" reports slot 2.
         */
        default void colorCode(int[] colors,IntConsumer clicked){for(int i=0;i<colors.length;i++){int slot=i;button("Color "+(i+1),()->clicked.accept(slot));}}
        void button(String label,Runnable action);
        void changed();
        void message(String text);
    }
}
