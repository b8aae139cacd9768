// Stand-in for Minecraft's ServerPlayerGameMode (host not served): the player's game mode and the
// right-click and break actions, posting NeoForge's events in the game's order.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = gameType;
        return true;
    }

    /** Right-click on a block: the event, then the block's use unless sneaking with an item, then the item's use on the block. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hitResult.getBlockPos()));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        BlockPos pos = hitResult.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            InteractionResult result = state.getBlock().use(state, level, pos, player, hand, hitResult);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hitResult));
    }

    /** Right-click in the air: the event, then the item's use, whose result stack goes back into the hand. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack) {
            player.setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }

    /** Breaking: the event may refuse it; otherwise the block goes and its removal hook runs. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled()) {
            return false;
        }
        return level.removeBlock(pos, false);
    }
}
