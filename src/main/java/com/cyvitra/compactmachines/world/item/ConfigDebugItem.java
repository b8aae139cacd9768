package com.cyvitra.compactmachines.world.item;

import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.world.menu.ConfigDebugMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The way into the config debugger. Used in the air it opens the debugger menu; while sneaking it
 * exports a snapshot of every item's config, and while sneaking on a block it imports the bundle
 * and reloads the rules. Each result is told to the player.
 */
public class ConfigDebugItem extends Item {
    public ConfigDebugItem(Properties properties) {
        super(properties);
    }

    /**
     * Only sneaking on a block imports. Otherwise this passes, and the host goes on to use().
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null || !player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        if (context.getLevel().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        ConfigDebugService.ImportResult result = ConfigDebugService.importBundleAndReload();
        RuntimeExportLogger.log("CONFIG", "import player=" + RuntimeExportLogger.describePlayer(player)
                + " success=" + result.success()
                + " path=" + result.path()
                + " message=" + result.message());
        player.displayClientMessage(result.success()
                ? Component.translatable("message.ggg_moduleworks.config_debugger.import_success", String.valueOf(result.path()))
                : Component.translatable("message.ggg_moduleworks.config_debugger.import_failed", String.valueOf(result.path()), String.valueOf(result.message())), false);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.pass(stack);
        }

        if (serverPlayer.isShiftKeyDown()) {
            ConfigDebugService.ExportResult result = ConfigDebugService.exportExploreSnapshot();
            RuntimeExportLogger.log("CONFIG", "export player=" + RuntimeExportLogger.describePlayer(serverPlayer)
                    + " success=" + result.success()
                    + " path=" + result.path()
                    + " items=" + result.itemCount()
                    + " message=" + result.message());
            serverPlayer.displayClientMessage(result.success()
                    ? Component.translatable("message.ggg_moduleworks.config_debugger.export_success", result.itemCount(), result.namespaceCount(), String.valueOf(result.path()))
                    : Component.translatable("message.ggg_moduleworks.config_debugger.export_failed", String.valueOf(result.path()), String.valueOf(result.message())), false);
            return InteractionResultHolder.consume(stack);
        }

        // The client menu is built from the menu type's factory, which ignores the buffer.
        serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new ConfigDebugMenu(containerId, inventory),
                Component.translatable("container.ggg_moduleworks.config_debug")
        ));
        return InteractionResultHolder.consume(stack);
    }
}
