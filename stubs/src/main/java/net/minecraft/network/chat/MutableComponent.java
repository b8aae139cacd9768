// Stand-in for Minecraft's MutableComponent (host not served): text, siblings and a colour.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /**
     * The formats are ignored and the component is returned unchanged, whereas Minecraft's
     * withStyle applies them to the component's style. As a result, toTag never saves a colour.
     */
    public MutableComponent withStyle(ChatFormatting... formatting) {
        return this;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : Language.getInstance().format(key, args));
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    /** The tag form an item name is saved in: text or key, arguments and siblings. */
    public static net.minecraft.nbt.CompoundTag toTag(Component component) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        if (!(component instanceof MutableComponent mutable)) {
            tag.putString("text", component.getString());
            return tag;
        }
        if (mutable.literal != null) {
            tag.putString("text", mutable.literal);
        } else {
            tag.putString("translate", mutable.key);
            net.minecraft.nbt.ListTag with = new net.minecraft.nbt.ListTag();
            for (Object arg : mutable.args) {
                with.add(toTag(arg instanceof Component argument ? argument : Component.literal(String.valueOf(arg))));
            }
            tag.put("with", with);
        }
        net.minecraft.nbt.ListTag extra = new net.minecraft.nbt.ListTag();
        mutable.siblings.forEach(sibling -> extra.add(toTag(sibling)));
        tag.put("extra", extra);
        return tag;
    }

    public static MutableComponent fromTag(net.minecraft.nbt.CompoundTag tag) {
        MutableComponent component;
        if (tag.contains("translate")) {
            net.minecraft.nbt.ListTag with = tag.getList("with", net.minecraft.nbt.Tag.TAG_COMPOUND);
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = fromTag(with.getCompound(i));
            }
            component = Component.translatable(tag.getString("translate"), args);
        } else {
            component = Component.literal(tag.getString("text"));
        }
        net.minecraft.nbt.ListTag extra = tag.getList("extra", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < extra.size(); i++) {
            component.append(fromTag(extra.getCompound(i)));
        }
        return component;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && toTag(this).equals(toTag(component));
    }

    @Override
    public int hashCode() {
        return toTag(this).hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
