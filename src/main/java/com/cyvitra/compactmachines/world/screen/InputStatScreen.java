/*
 * Client screen for a trial-statistics block. It shows the status, the trial phase countdown,
 * counts and the room range from the synced menu, and offers one main action button plus a revert
 * button. The main button's meaning follows the status, so init creates it and containerTick keeps
 * its label, its active flag and the revert button's visibility in step with the menu every tick.
 * Clicks only send button ids through the game mode.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;
import com.cyvitra.compactmachines.world.menu.InputStatMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class InputStatScreen extends AbstractContainerScreen<InputStatMenu> {
    /**
     * Kept as fields so containerTick can relabel them and enable or disable them.
     */
    private Button actionButton;
    private Button revertButton;

    public InputStatScreen(InputStatMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.inventoryLabelY = imageHeight + 1000;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void init() {
        super.init();
        // The label comes from the status at init time and is refreshed every tick afterwards.
        actionButton = Button.builder(currentButtonLabel(), button -> sendCurrentButton())
                .bounds(leftPos + 106, topPos + 26, 58, 20)
                .build();
        addRenderableWidget(actionButton);
        revertButton = Button.builder(Component.translatable("screen.ggg_moduleworks.revert_to_item_template"), button -> sendButton(InputStatMenu.BUTTON_REVERT_TO_ITEM_TEMPLATE))
                .bounds(leftPos + 82, topPos + 52, 84, 20)
                .build();
        addRenderableWidget(revertButton);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (actionButton != null) {
            actionButton.setMessage(currentButtonLabel());
            // Disabled during a trial, when the label reads as running and sendCurrentButton would
            // send nothing anyway.
            actionButton.active = menu.getStatus() != InputStatBlockEntity.STATUS_TRIAL;
        }
        if (revertButton != null) {
            // Revert is offered only when the menu allows it and no trial is running. visible and
            // active are set together so a hidden button cannot be clicked.
            boolean visible = menu.canRevertFactoryMasterTemplate()
                    && menu.getStatus() != InputStatBlockEntity.STATUS_TRIAL;
            revertButton.visible = visible;
            revertButton.active = visible;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        graphics.fill(left, top, left + imageWidth, top + imageHeight, 0xFF2F343A);
        graphics.fill(left + 4, top + 4, left + imageWidth - 4, top + imageHeight - 4, 0xFF4A5159);

        // Frame for the item template slot: a 19x19 dark fill inside a 20x20 outline that starts
        // one pixel up and left.
        graphics.fill(left + 51, top + 27, left + 70, top + 46, 0xFF111316);
        graphics.renderOutline(left + 50, top + 26, 20, 20, 0xFF9AA4B2);

        graphics.fill(left + 7, top + 83, left + 169, top + 165, 0xFF2A2E33);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFFFF, false);

        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.item_template"), 40, 52, 0xFFE6E6E6, false);
        graphics.drawString(this.font, statusText(), 8, 62, 0xFFE6E6E6, false);
        graphics.drawString(this.font, countText(), 8, 72, 0xFFE6E6E6, false);

        // While building or during a trial, the room range takes the y 18 line. The status message
        // is shown only in other states.
        if (menu.getStatus() == InputStatBlockEntity.STATUS_BUILDING || menu.getStatus() == InputStatBlockEntity.STATUS_TRIAL) {
            String range = "范围: " + posText(menu.getRoomMin()) + " -> " + posText(menu.getRoomMax());
            graphics.drawString(this.font, trim(range, 160), 8, 18, 0xFFC7D2E0, false);
        } else if (!menu.getStatusMessage().isBlank()) {
            graphics.drawString(this.font, trim(menu.getStatusMessage(), 160), 8, 18, 0xFFFFC857, false);
        }

    }

    /**
     * The prefix and count depend on the phase. Waiting for input shows the warmup prefix with 0,
     * and warmup shows the warmup count. Counting, or any other phase, shows getAcceptedCount. The
     * material type count is appended only when it is above zero.
     */
    private String countText() {
        int activeCount = menu.getAcceptedCount();
        String prefix = "本次";
        if (menu.getTrialPhase() == InputStatBlockEntity.TRIAL_PHASE_WAITING_INPUT) {
            prefix = "预热观察";
            activeCount = 0;
        } else if (menu.getTrialPhase() == InputStatBlockEntity.TRIAL_PHASE_WARMUP) {
            prefix = "预热观察";
            activeCount = menu.getWarmupAcceptedCount();
        } else if (menu.getTrialPhase() == InputStatBlockEntity.TRIAL_PHASE_COUNTING) {
            prefix = "正式统计";
        }
        String result = prefix + ": " + activeCount + " / 上次: " + menu.getLastRunCount();
        if (menu.getLastMaterialTypes() > 0) {
            result += " / 材料: " + menu.getLastMaterialTypes() + "类";
        }
        return trim(result, 160);
    }

    /**
     * Building offers start trial and a trial shows running. Any other status, including error,
     * offers start build.
     */
    private Component currentButtonLabel() {
        if (menu.getStatus() == InputStatBlockEntity.STATUS_BUILDING) {
            return Component.translatable("screen.ggg_moduleworks.start_trial");
        }
        if (menu.getStatus() == InputStatBlockEntity.STATUS_TRIAL) {
            return Component.translatable("screen.ggg_moduleworks.trial_running");
        }
        return Component.translatable("screen.ggg_moduleworks.start_build");
    }

    private void sendCurrentButton() {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // Repeats the trial guard so nothing is sent while a trial runs, even before containerTick
        // has disabled the button.
        if (menu.getStatus() == InputStatBlockEntity.STATUS_TRIAL) {
            return;
        }
        // Uses the same mapping as currentButtonLabel: building sends START_TRIAL, and every other
        // non-trial status sends START_BUILD.
        int button = menu.getStatus() == InputStatBlockEntity.STATUS_BUILDING ? InputStatMenu.BUTTON_START_TRIAL : InputStatMenu.BUTTON_START_BUILD;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    private void sendButton(int button) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    private String statusText() {
        // Adds 19 ticks before the integer division so partial seconds round up when
        // TICKS_PER_SECOND is 20. For example, 21 ticks gives 40 / 20 = 2, and 0 ticks gives 0.
        // The value is computed for every status but is only shown in the trial phase texts.
        int seconds = (menu.getTrialTicksRemaining() + 19) / TrialTemplateData.TICKS_PER_SECOND;
        return switch (menu.getStatus()) {
            case InputStatBlockEntity.STATUS_BUILDING -> "状态: 建造中，点击开始试炼后进入旁观";
            case InputStatBlockEntity.STATUS_TRIAL -> switch (menu.getTrialPhase()) {
                case InputStatBlockEntity.TRIAL_PHASE_WAITING_INPUT -> "状态: 暖机中，等待首个产物，剩余 " + seconds + " 秒";
                case InputStatBlockEntity.TRIAL_PHASE_WARMUP -> "状态: 稳定观察中，剩余 " + seconds + " 秒";
                case InputStatBlockEntity.TRIAL_PHASE_COUNTING -> "状态: 正式统计中，剩余 " + seconds + " 秒";
                default -> "状态: 试炼中";
            };
            case InputStatBlockEntity.STATUS_ERROR -> "状态: 无法执行，请检查维度和物品模板";
            default -> "状态: 待开始";
        };
    }

    /**
     * Formats the position as x,y,z with no spaces, which keeps the range line short enough for
     * its 160-pixel trim.
     */
    private static String posText(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private String trim(String text, int width) {
        return this.font.plainSubstrByWidth(text, width);
    }
}
