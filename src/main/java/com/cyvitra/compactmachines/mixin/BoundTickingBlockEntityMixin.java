package com.cyvitra.compactmachines.mixin;

import com.cyvitra.compactmachines.world.trial.TrialBlockEntityTickerGate;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins TrialBlockEntityTickerGate to the host's ticking of every block entity: a tick the gate
 * says to skip is cancelled before the block entity's ticker runs.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class BoundTickingBlockEntityMixin {
    @Shadow
    @Final
    private BlockEntity blockEntity;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void ggg_moduleworks$gateSlowTick(CallbackInfo callbackInfo) {
        if (TrialBlockEntityTickerGate.shouldSkipTick(this.blockEntity)) {
            callbackInfo.cancel();
        }
    }
}
