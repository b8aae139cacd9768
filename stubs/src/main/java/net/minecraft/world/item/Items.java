// Stand-in for Minecraft's Items (host not served): the vanilla items the mod names, and a few plain ones to build with.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item TORCH = register("torch", new StandingAndWallBlockItem(Blocks.TORCH, new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(new Item.Properties().stacksTo(1)));
    /**
     * Powder snow and milk buckets are BucketItems in this stub, whereas in Minecraft the first is
     * a SolidBucketItem and the second a MilkBucketItem, and neither of those is a BucketItem.
     */
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", new BucketItem(new Item.Properties().stacksTo(1)));
    public static final Item MILK_BUCKET = register("milk_bucket", new BucketItem(new Item.Properties().stacksTo(1)));
    public static final Item ARMOR_STAND = register("armor_stand", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ITEM_FRAME = register("item_frame", new HangingEntityItem(new Item.Properties()));
    /**
     * A plain Item here, unlike Minecraft's ItemFrameItem, so it is not a HangingEntityItem.
     */
    public static final Item GLOW_ITEM_FRAME = register("glow_item_frame", new Item(new Item.Properties()));
    public static final Item PAINTING = register("painting", new HangingEntityItem(new Item.Properties()));
    public static final Item MINECART = register("minecart", new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item OAK_BOAT = register("oak_boat", new BoatItem(new Item.Properties().stacksTo(1)));
    public static final Item END_CRYSTAL = register("end_crystal", new EndCrystalItem(new Item.Properties()));
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg", new SpawnEggItem(new Item.Properties()));

    private Items() {
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), item);
    }
}
