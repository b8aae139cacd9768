// Stand-in for Minecraft's GuiGraphics (host not served): records what is drawn, at screen positions, so a screen can be read back.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public final List<Tooltip> tooltips = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // The corners are recorded as given, not reordered, whereas Minecraft's fill accepts its
        // corners in either order.
        fills.add(new Fill(screenX(x1, y1), screenY(x1, y1), screenX(x2, y2), screenY(x2, y2), color));
    }

    /** Four one-pixel fills along the inside of the box. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        texts.add(new Text(text, screenX(x, y), screenY(x, y), color, dropShadow));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            items.add(new Item(stack.copy(), screenX(x, y), screenY(x, y)));
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // The tooltip is recorded at the transformed mouse point, whereas the game draws it offset
        // from the cursor and moved to stay on screen.
        tooltips.add(new Tooltip(text.getString(), screenX(mouseX, mouseY), screenY(mouseX, mouseY)));
    }

    private int screenX(int x, int y) {
        return Math.round(pose.last().pose().transformPosition(new Vector3f(x, y, 0)).x);
    }

    private int screenY(int x, int y) {
        return Math.round(pose.last().pose().transformPosition(new Vector3f(x, y, 0)).y);
    }

    public record Text(String text, int x, int y, int color, boolean dropShadow) {
    }

    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    public record Item(ItemStack stack, int x, int y) {
    }

    public record Tooltip(String text, int x, int y) {
    }
}
