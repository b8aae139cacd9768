// Stand-in for Minecraft's Blocks (host not served): the vanilla blocks in use, and the compact-world walls of the room mod.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("minecraft", "air", new Block(BlockBehaviour.Properties.of()));
    public static final Block STONE = register("minecraft", "stone", new Block(BlockBehaviour.Properties.of()));
    public static final Block DIRT = register("minecraft", "dirt", new Block(BlockBehaviour.Properties.of()));
    public static final Block TORCH = register("minecraft", "torch", new Block(BlockBehaviour.Properties.of()));
    public static final Block CHEST = register("minecraft", "chest", new ChestBlock(BlockBehaviour.Properties.of()));
    /**
     * Vanilla Blocks has neither wall; this stub registers both under another mod's namespace.
     */
    public static final Block COMPACT_WALL = register("compactmachines", "wall", new Block(BlockBehaviour.Properties.of()));
    public static final Block COMPACT_SOLID_WALL = register("compactmachines", "solid_wall", new Block(BlockBehaviour.Properties.of()));

    private Blocks() {
    }

    private static Block register(String namespace, String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath(namespace, path), block);
    }
}
