// Stand-in for NeoForge's BlockCapability (host not served): a named capability with providers per block entity type.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new HashMap<>();

    private BlockCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T, C> BlockCapability<T, C> createSided(ResourceLocation name, Class<T> type) {
        return new BlockCapability<>(name);
    }

    public ResourceLocation name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    void register(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        // A second provider for the same type replaces the first, whereas NeoForge keeps every
        // provider and asks each in turn.
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    public T getCapability(BlockEntity blockEntity, C context) {
        ICapabilityProvider<BlockEntity, C, T> provider = providers.get(blockEntity.getType());
        return provider == null ? null : provider.getCapability(blockEntity, context);
    }
}
