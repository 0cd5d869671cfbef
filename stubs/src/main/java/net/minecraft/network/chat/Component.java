// Stand-in for Minecraft's net.minecraft.network.chat.Component (host type): only what OmniControl calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.locale.Language;

/** Chat text: its own text plus appended siblings; getString() gives the whole plain text. */
public interface Component extends Message {

    /** This part's own text (a literal's text, or a translatable's text in the loaded language). */
    String getContentsString();

    List<Component> getSiblings();

    @Override default String getString() {
        StringBuilder b = new StringBuilder(getContentsString());
        for (Component sibling : getSiblings()) b.append(sibling.getString());
        return b.toString();
    }

    static MutableComponent literal(String text) { return MutableComponent.create(text); }

    /** The text is the key's text in the loaded language (the key itself when it has none), followed by any arguments in brackets. */
    static MutableComponent translatable(String key, Object... args) {
        String text = Language.getInstance().getOrDefault(key);
        if (args.length == 0) return MutableComponent.create(text);
        StringBuilder b = new StringBuilder(text).append('[');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) b.append(", ");
            b.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return MutableComponent.create(b.append(']').toString());
    }
}
