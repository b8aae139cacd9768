// Stand-in for Create's mod class (host not served): registers the belt the mod's cleaner empties
// (block create:belt, its block entity type, and the belt connector item that is its item form).
package com.simibubi.create;

import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(Create.ID)
public class Create {
    public static final String ID = "create";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);

    /**
     * Only the belt, its connector item and its block entity type are registered here, while
     * Create itself registers a great deal more content.
     */
    public static final DeferredBlock<BeltBlock> BELT = BLOCKS.register("belt", () -> new BeltBlock(BlockBehaviour.Properties.of()));
    public static final DeferredItem<BlockItem> BELT_CONNECTOR = ITEMS.register("belt_connector", () -> new BlockItem(BELT.get(), new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BeltBlockEntity>> BELT_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("belt",
        () -> BlockEntityType.Builder.<BeltBlockEntity>of((pos, state) -> new BeltBlockEntity(Create.BELT_BLOCK_ENTITY.get(), pos, state), BELT.get()).build(null));

    public Create(IEventBus modBus, ModContainer container) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
