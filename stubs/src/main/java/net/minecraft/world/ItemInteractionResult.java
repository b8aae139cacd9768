// Stand-in for Minecraft's ItemInteractionResult (host not served): the result of using an item on a block.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    SKIP_DEFAULT_BLOCK_INTERACTION,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    FAIL;

    public static ItemInteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    public InteractionResult result() {
        return switch (this) {
            case SUCCESS -> InteractionResult.SUCCESS;
            case CONSUME -> InteractionResult.CONSUME;
            case FAIL -> InteractionResult.FAIL;
            default -> InteractionResult.PASS;
        };
    }
}
