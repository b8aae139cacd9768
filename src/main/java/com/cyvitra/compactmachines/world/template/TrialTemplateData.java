/*
 * Stores and reads the custom-data compound that turns mod items into factory templates: master
 * templates recorded from a trial run, deployable copies of them, and certified item templates
 * that name a single item. Creation methods build a compound under a fixed root key, store it as
 * the stack's custom data and set a display name. Readers fetch that compound again through
 * rootTag or itemTemplateRootTag, so stacks without it yield zero, null, empty maps or
 * ItemStack.EMPTY. Rate helpers turn an output count over a trial length into per-second and
 * per-minute figures and spread whole items across ticks, and the display-name helpers fall back
 * step by step, warning once per failing id.
 */
package com.cyvitra.compactmachines.world.template;

import com.cyvitra.compactmachines.GggCompactMachines;
import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class TrialTemplateData {
    public static final int TICKS_PER_SECOND = 20;
    /**
     * Equals 60 * TICKS_PER_SECOND; it is the cycle length that rateIntervalTicks and rateForTick
     * use for per-minute rates.
     */
    public static final int TICKS_PER_MINUTE = 1200;
    /**
     * Item id strings already warned about; add on this concurrent set doubles as an atomic
     * first-seen check, and nothing is ever removed, so each id is logged at most once while the
     * process runs.
     */
    private static final Set<String> DISPLAY_NAME_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * Factory templates and certified item templates keep their data under different root keys, so
     * each kind's reader ignores the other kind's data.
     */
    private static final String ROOT_KEY = "GggTrialTemplate";
    private static final String ITEM_TEMPLATE_ROOT_KEY = "GggItemTemplate";
    private static final String MATERIALS_KEY = "Materials";
    private static final String NESTED_TEMPLATES_KEY = "NestedTemplates";
    private static final String INPUTS_KEY = "Inputs";
    private static final String ENERGY_PER_TICK_KEY = "EnergyPerTick";
    private static final String STRESS_REQUIREMENT_KEY = "StressRequirement";
    /**
     * Creation writes the master role and copyCertifiedTemplate rewrites it to deployable;
     * templateDependencyKey removes it so both share one key.
     */
    private static final String TEMPLATE_ROLE_KEY = "TemplateRole";
    private static final String TEMPLATE_ROLE_MASTER = "master";
    private static final String TEMPLATE_ROLE_DEPLOYABLE = "deployable";

    private TrialTemplateData() {}

    /**
     * Both checks need the matching item and a non-empty data compound, so a bare template item
     * with no data is not certified.
     */
    public static boolean isCertifiedTemplate(ItemStack stack) {
        return isFactoryMasterTemplate(stack) || isFactoryDeployableTemplate(stack);
    }

    public static boolean isFactoryMasterTemplate(ItemStack stack) {
        return stack.is(ModItems.FACTORY_MASTER_TEMPLATE.get()) && rootTag(stack).isPresent();
    }

    public static boolean isFactoryDeployableTemplate(ItemStack stack) {
        return stack.is(ModItems.FACTORY_DEPLOYABLE_TEMPLATE.get()) && rootTag(stack).isPresent();
    }

    /**
     * Only deployable copies are accepted here; master templates are refused.
     */
    public static boolean canUseInTemplateProducer(ItemStack stack) {
        return isFactoryDeployableTemplate(stack);
    }

    public static boolean isCertifiedItemTemplate(ItemStack stack) {
        return stack.is(ModItems.CERTIFIED_ITEM_TEMPLATE.get()) && itemTemplateRootTag(stack).isPresent();
    }

    /**
     * The id comes from the registry key of the source item, or a fixed fallback id, and then
     * passes through the air check of the overload below.
     */
    public static ItemStack createCertifiedItemTemplate(ItemStack source) {
        return createCertifiedItemTemplate(itemId(source));
    }

    public static ItemStack createCertifiedItemTemplate(ResourceLocation itemId) {
        // The item registry hands back air for ids it does not know, so both unregistered ids and
        // air itself give an empty stack.
        if (itemId == null || BuiltInRegistries.ITEM.get(itemId) == Items.AIR) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(ModItems.CERTIFIED_ITEM_TEMPLATE.get());
        CompoundTag data = new CompoundTag();
        data.putString("Item", itemId.toString());
        CompoundTag root = new CompoundTag();
        root.put(ITEM_TEMPLATE_ROOT_KEY, data);
        // The custom data holds only the item-template root, so the factory-template checks stay
        // false for this stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        stack.set(DataComponents.ITEM_NAME, Component.translatable("item.ggg_moduleworks.certified_item_template.named", itemDisplayComponent(itemId)));
        return stack;
    }

    /**
     * Only master templates convert; a deployable copy or an item whose output id cannot be parsed
     * gives an empty stack.
     */
    public static ItemStack createItemTemplateFromCertifiedTemplate(ItemStack templateStack) {
        if (!isFactoryMasterTemplate(templateStack)) {
            return ItemStack.EMPTY;
        }
        ResourceLocation outputItemId = outputItemId(templateStack);
        return outputItemId == null ? ItemStack.EMPTY : createCertifiedItemTemplate(outputItemId);
    }

    public static ResourceLocation itemTemplateItemId(ItemStack templateStack) {
        Optional<CompoundTag> tag = itemTemplateRootTag(templateStack);
        if (tag.isEmpty()) {
            return null;
        }
        // A malformed stored id makes tryParse return null, which callers treat like missing data.
        return ResourceLocation.tryParse(tag.get().getString("Item"));
    }

    /**
     * A non-positive count or an id that resolves to air yields an empty stack instead of a
     * zero-sized or air stack.
     */
    public static ItemStack createItemTemplateOutputStack(ItemStack templateStack, int count) {
        ResourceLocation itemId = itemTemplateItemId(templateStack);
        if (itemId == null || count <= 0) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item, count);
    }

    /**
     * Each shorter overload fills the defaults (no nested templates, no inputs, zero energy, zero
     * stress) and ends in the full version below.
     */
    public static ItemStack createCertifiedTemplate(
            ItemStack sourceStack,
            int trialSeconds,
            int outputCount,
            Map<ResourceLocation, Integer> materials
    ) {
        return createCertifiedTemplate(sourceStack, trialSeconds, outputCount, materials, List.of(), Map.of(), 0);
    }

    public static ItemStack createCertifiedTemplate(
            ItemStack sourceStack,
            int trialSeconds,
            int outputCount,
            Map<ResourceLocation, Integer> materials,
            Map<ResourceLocation, Integer> inputsPerMinute
    ) {
        return createCertifiedTemplate(sourceStack, trialSeconds, outputCount, materials, List.of(), inputsPerMinute, 0);
    }

    public static ItemStack createCertifiedTemplate(
            ItemStack sourceStack,
            int trialSeconds,
            int outputCount,
            Map<ResourceLocation, Integer> materials,
            Map<ResourceLocation, Integer> inputsPerMinute,
            int energyPerTick
    ) {
        return createCertifiedTemplate(sourceStack, trialSeconds, outputCount, materials, List.of(), inputsPerMinute, energyPerTick, 0.0);
    }

    public static ItemStack createCertifiedTemplate(
            ItemStack sourceStack,
            int trialSeconds,
            int outputCount,
            Map<ResourceLocation, Integer> materials,
            List<TemplateDependency> nestedTemplates,
            Map<ResourceLocation, Integer> inputsPerMinute,
            int energyPerTick
    ) {
        return createCertifiedTemplate(sourceStack, trialSeconds, outputCount, materials, nestedTemplates, inputsPerMinute, energyPerTick, 0.0);
    }

    public static ItemStack createCertifiedTemplate(
            ItemStack sourceStack,
            int trialSeconds,
            int outputCount,
            Map<ResourceLocation, Integer> materials,
            List<TemplateDependency> nestedTemplates,
            Map<ResourceLocation, Integer> inputsPerMinute,
            int energyPerTick,
            double stressRequirement
    ) {
        // itemId substitutes a fixed id when the registry gives null, so the toString calls below
        // always have an id.
        ResourceLocation outputItemId = itemId(sourceStack);
        ItemStack template = new ItemStack(ModItems.FACTORY_MASTER_TEMPLATE.get());
        CompoundTag data = new CompoundTag();
        // The final count equals the raw count here, so the raw_count tooltip line only shows for
        // stored data whose two counts differ.
        int creationRate = outputCount;
        data.putString("OutputItem", outputItemId.toString());
        data.putInt("TrialSeconds", trialSeconds);
        data.putInt("RawOutputCount", outputCount);
        data.putInt("OutputCount", creationRate);
        data.putInt("OutputRateAmount", creationRate);
        // One output cycle spans the whole trial in ticks; for example a 30 second trial gives 600
        // cycle ticks.
        data.putInt("OutputRateCycleTicks", trialSeconds * TICKS_PER_SECOND);
        data.putInt("OutputRoundingTolerancePercent", GggCompactMachinesConfig.outputRoundingTolerancePercent());
        // Example: 45 items over 30 seconds store 1.5 per 20 ticks and 90.0 per minute, with texts
        // "1.50" and "90.00".
        data.putDouble("OutputPer20Ticks", outputPer20Ticks(creationRate, trialSeconds));
        data.putDouble("OutputPerMinute", outputPerMinute(creationRate, trialSeconds));
        data.putDouble("RawOutputPerMinute", outputPerMinute(outputCount, trialSeconds));
        data.putString("OutputPer20TicksText", formatDecimal(outputPer20Ticks(creationRate, trialSeconds)));
        data.putString("OutputPerMinuteText", formatDecimal(outputPerMinute(creationRate, trialSeconds)));
        data.putString("RawOutputPerMinuteText", formatDecimal(outputPerMinute(outputCount, trialSeconds)));
        // The rate is stored as a plain string resolved from the translatable component when the
        // template is made.
        data.putString("OutputRateText", outputRateText(creationRate, trialSeconds));
        // Negative energy and stress are clamped to zero before storing, and the readers clamp
        // again.
        data.putInt(ENERGY_PER_TICK_KEY, Math.max(0, energyPerTick));
        data.putDouble(STRESS_REQUIREMENT_KEY, Math.max(0.0, stressRequirement));
        data.putString(TEMPLATE_ROLE_KEY, TEMPLATE_ROLE_MASTER);
        ListTag materialTags = new ListTag();
        // Materials are written in the map's iteration order with no count filter; the id goes
        // under both Item and Block, and the reader prefers Item.
        materials.forEach((itemId, count) -> {
            CompoundTag material = new CompoundTag();
            material.putString("Item", itemId.toString());
            material.putString("Block", itemId.toString());
            material.putInt("Count", count);
            materialTags.add(material);
        });
        data.put(MATERIALS_KEY, materialTags);
        ListTag nestedTemplateTags = new ListTag();
        for (TemplateDependency dependency : nestedTemplates) {
            // Null entries, blank keys and non-positive counts are dropped silently, matching the
            // filter in templateDependencies.
            if (dependency == null || dependency.key() == null || dependency.key().isBlank() || dependency.count() <= 0) {
                continue;
            }
            CompoundTag nested = new CompoundTag();
            nested.putString("Key", dependency.key());
            // The output id is omitted when null; the count and the materials list are always
            // written.
            if (dependency.outputItemId() != null) {
                nested.putString("OutputItem", dependency.outputItemId().toString());
            }
            nested.putInt("Count", dependency.count());
            ListTag nestedMaterials = new ListTag();
            dependency.materials().forEach((itemId, count) -> {
                // Nested materials with a null id or a non-positive count are skipped, unlike
                // top-level materials above.
                if (itemId == null || count <= 0) {
                    return;
                }
                CompoundTag material = new CompoundTag();
                material.putString("Item", itemId.toString());
                material.putInt("Count", count);
                nestedMaterials.add(material);
            });
            nested.put(MATERIALS_KEY, nestedMaterials);
            nestedTemplateTags.add(nested);
        }
        data.put(NESTED_TEMPLATES_KEY, nestedTemplateTags);
        ListTag inputTags = new ListTag();
        // Inputs are stored per minute under RatePerMinute, the key inputsPerMinute checks first.
        inputsPerMinute.forEach((itemId, amount) -> {
            CompoundTag input = new CompoundTag();
            input.putString("Item", itemId.toString());
            input.putInt("RatePerMinute", amount);
            inputTags.add(input);
        });
        data.put(INPUTS_KEY, inputTags);
        // Replaces the stack's whole custom data with a fresh root holding only this compound.
        setTemplateRoot(template, data);
        template.set(DataComponents.ITEM_NAME, Component.translatable(
            "item.ggg_moduleworks.factory_master_template.named",
            itemDisplayComponent(outputItemId),
            outputRateComponent(creationRate, trialSeconds)
        ));
        return template;
    }

    /**
     * Any stack with factory template data can be the source, since rootTag does not check the
     * item type; the copy is always a deployable template item.
     */
    public static ItemStack copyCertifiedTemplate(ItemStack sourceTemplate, String label) {
        Optional<CompoundTag> sourceTag = rootTag(sourceTemplate);
        if (sourceTag.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // Works on a copy of the compound, so changing the role leaves the source stack's stored
        // data as it was.
        CompoundTag copiedData = sourceTag.get().copy();
        copiedData.putString(TEMPLATE_ROLE_KEY, TEMPLATE_ROLE_DEPLOYABLE);

        ItemStack deployableTemplate = new ItemStack(ModItems.FACTORY_DEPLOYABLE_TEMPLATE.get());
        setTemplateRoot(deployableTemplate, copiedData);
        // A non-blank label is trimmed and used literally; otherwise the name is built from the
        // output and rate read back from the new stack.
        if (label != null && !label.isBlank()) {
            deployableTemplate.set(DataComponents.ITEM_NAME, Component.literal(label.trim()));
        } else {
            ResourceLocation outputItemId = outputItemId(deployableTemplate);
            deployableTemplate.set(DataComponents.ITEM_NAME, Component.translatable(
                "item.ggg_moduleworks.factory_deployable_template.named",
                itemDisplayComponent(outputItemId),
                outputRateComponent(outputCount(deployableTemplate), trialSeconds(deployableTemplate))
            ));
        }
        return deployableTemplate;
    }

    /**
     * Renaming only touches the item name component, so the stored data and therefore
     * templateDependencyKey stay unchanged; a null or blank name leaves the current name in place.
     */
    public static void renameFactoryTemplate(ItemStack stack, String name) {
        if (!isCertifiedTemplate(stack)) {
            return;
        }
        if (name == null || name.isBlank()) {
            return;
        }
        stack.set(DataComponents.ITEM_NAME, Component.literal(name.trim()));
    }

    /**
     * Entries for the same id are summed and first-seen order is kept; for example two entries of
     * 3 and 5 for one id give 8.
     */
    public static Map<ResourceLocation, Integer> materials(ItemStack stack) {
        Map<ResourceLocation, Integer> materials = new LinkedHashMap<>();
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return materials;
        }

        ListTag materialTags = tag.get().getList(MATERIALS_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < materialTags.size(); i++) {
            CompoundTag material = materialTags.getCompound(i);
            ResourceLocation itemId = ResourceLocation.tryParse(
                material.contains("Item") ? material.getString("Item") : material.getString("Block")
            );
            // Entries with an unparsable id or a non-positive count are skipped.
            int count = material.getInt("Count");
            if (itemId != null && count > 0) {
                materials.merge(itemId, count, Integer::sum);
            }
        }
        return materials;
    }

    /**
     * Rebuilds the nested-template list with the same filters the writer applies, summing
     * duplicate material ids inside each entry.
     */
    public static List<TemplateDependency> templateDependencies(ItemStack stack) {
        List<TemplateDependency> dependencies = new ArrayList<>();
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return dependencies;
        }

        ListTag dependencyTags = tag.get().getList(NESTED_TEMPLATES_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < dependencyTags.size(); i++) {
            CompoundTag nested = dependencyTags.getCompound(i);
            String key = nested.getString("Key");
            int count = nested.getInt("Count");
            if (key == null || key.isBlank() || count <= 0) {
                continue;
            }
            Map<ResourceLocation, Integer> nestedMaterials = new LinkedHashMap<>();
            ListTag nestedMaterialTags = nested.getList(MATERIALS_KEY, Tag.TAG_COMPOUND);
            for (int j = 0; j < nestedMaterialTags.size(); j++) {
                CompoundTag material = nestedMaterialTags.getCompound(j);
                ResourceLocation itemId = ResourceLocation.tryParse(material.getString("Item"));
                int amount = material.getInt("Count");
                if (itemId != null && amount > 0) {
                    nestedMaterials.merge(itemId, amount, Integer::sum);
                }
            }
            dependencies.add(new TemplateDependency(
                key,
                ResourceLocation.tryParse(nested.getString("OutputItem")),
                count,
                nestedMaterials
            ));
        }
        return dependencies;
    }

    /**
     * The key is the compound's text form with the role removed, so a master and its deployable
     * copies share a key while any other stored difference changes it; stacks without data give an
     * empty string.
     */
    public static String templateDependencyKey(ItemStack templateStack) {
        Optional<CompoundTag> tag = rootTag(templateStack);
        if (tag.isEmpty()) {
            return "";
        }
        CompoundTag copy = tag.get().copy();
        copy.remove(TEMPLATE_ROLE_KEY);
        return copy.toString();
    }

    /**
     * Returns null for stacks that are not certified factory templates; otherwise a dependency
     * with count 1 built from the stored key, output and materials.
     */
    public static TemplateDependency dependencyFromTemplate(ItemStack templateStack) {
        if (!isCertifiedTemplate(templateStack)) {
            return null;
        }
        return new TemplateDependency(
            templateDependencyKey(templateStack),
            outputItemId(templateStack),
            1,
            materials(templateStack)
        );
    }

    public static Map<ResourceLocation, Integer> inputsPerMinute(ItemStack stack) {
        Map<ResourceLocation, Integer> inputs = new LinkedHashMap<>();
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return inputs;
        }

        ListTag inputTags = tag.get().getList(INPUTS_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < inputTags.size(); i++) {
            CompoundTag input = inputTags.getCompound(i);
            ResourceLocation itemId = ResourceLocation.tryParse(input.getString("Item"));
            // Reads RatePerMinute when present, else RatePerSecond times 60; for example a stored
            // 2 per second becomes 120 per minute.
            int amountPerMinute = input.contains("RatePerMinute")
                ? input.getInt("RatePerMinute")
                : input.getInt("RatePerSecond") * 60;
            if (itemId != null && amountPerMinute > 0) {
                inputs.merge(itemId, amountPerMinute, Integer::sum);
            }
        }
        return inputs;
    }

    /**
     * Integer division truncates: 90 per minute gives 1 per second and 59 per minute gives 0, and
     * such zero entries stay in the map.
     */
    public static Map<ResourceLocation, Integer> inputsPerSecond(ItemStack stack) {
        Map<ResourceLocation, Integer> inputs = new LinkedHashMap<>();
        inputsPerMinute(stack).forEach((itemId, amountPerMinute) -> inputs.put(itemId, amountPerMinute / 60));
        return inputs;
    }

    public static int energyPerTick(ItemStack stack) {
        return rootTag(stack)
            .map(tag -> Math.max(0, tag.getInt(ENERGY_PER_TICK_KEY)))
            .orElse(0);
    }

    public static double stressRequirement(ItemStack stack) {
        return rootTag(stack)
            .map(tag -> Math.max(0.0, tag.getDouble(STRESS_REQUIREMENT_KEY)))
            .orElse(0.0);
    }

    /**
     * Returns zero when energy or trial length is not positive.
     */
    public static long totalEnergyForTrial(ItemStack stack) {
        int energyPerTick = energyPerTick(stack);
        int trialSeconds = trialSeconds(stack);
        if (energyPerTick <= 0 || trialSeconds <= 0) {
            return 0L;
        }
        // Casting to long first keeps the product from overflowing int; 100 per tick over 30
        // seconds gives 100 * 30 * 20 = 60000.
        return (long) energyPerTick * trialSeconds * TICKS_PER_SECOND;
    }

    public static int trialSeconds(ItemStack stack) {
        return rootTag(stack).map(tag -> tag.getInt("TrialSeconds")).orElse(0);
    }

    public static int outputCount(ItemStack stack) {
        return rootTag(stack).map(tag -> tag.getInt("OutputCount")).orElse(0);
    }

    /**
     * Rounds the per-second rate down, so 1.5 per second gives 1 and 0.4 gives 0.
     */
    public static int outputPerSecond(ItemStack stack) {
        return (int) Math.floor(outputPer20Ticks(stack));
    }

    public static int outputIntervalTicks(ItemStack stack) {
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return 0;
        }
        CompoundTag data = tag.get();
        // A stored OutputIntervalTicks takes precedence over the interval derived from count and
        // trial length.
        if (data.contains("OutputIntervalTicks")) {
            return Math.max(0, data.getInt("OutputIntervalTicks"));
        }
        return productionIntervalTicks(data.getInt("OutputCount"), data.getInt("TrialSeconds"));
    }

    public static double outputPer20Ticks(ItemStack stack) {
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return 0.0;
        }
        CompoundTag data = tag.get();
        return outputPer20Ticks(data.getInt("OutputCount"), data.getInt("TrialSeconds"));
    }

    public static double outputPerMinute(ItemStack stack) {
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return 0.0;
        }
        CompoundTag data = tag.get();
        return outputPerMinute(data.getInt("OutputCount"), data.getInt("TrialSeconds"));
    }

    /**
     * Twenty ticks make one second, so this is count divided by seconds: 45 items over 30 seconds
     * gives 1.5.
     */
    public static double outputPer20Ticks(int outputCount, int trialSeconds) {
        return outputCount <= 0 || trialSeconds <= 0
            ? 0.0
            : (double) outputCount / trialSeconds;
    }

    public static double outputPerMinute(int outputCount, int trialSeconds) {
        return outputPer20Ticks(outputCount, trialSeconds) * 60.0;
    }

    /**
     * Uses the stored rate amount and cycle ticks when present, falling back to OutputCount and
     * TrialSeconds * 20 for data without them.
     */
    public static int outputForTick(ItemStack stack, long tick) {
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return 0;
        }
        CompoundTag data = tag.get();
        return amountForTick(
            data.contains("OutputRateAmount") ? data.getInt("OutputRateAmount") : data.getInt("OutputCount"),
            data.contains("OutputRateCycleTicks") ? data.getInt("OutputRateCycleTicks") : (long) data.getInt("TrialSeconds") * TICKS_PER_SECOND,
            tick
        );
    }

    /**
     * Ceiling division gives the ticks between items: 45 items over 600 ticks gives (600 + 44) /
     * 45 = 14.
     */
    public static int productionIntervalTicks(int outputCount, int trialSeconds) {
        if (outputCount <= 0 || trialSeconds <= 0) {
            return 0;
        }
        long totalTicks = (long) trialSeconds * TICKS_PER_SECOND;
        long ticksPerItem = (totalTicks + outputCount - 1L) / outputCount;
        return (int) Math.max(1L, ticksPerItem);
    }

    /**
     * Ceiling division over a 1200 tick minute: 90 per minute gives (1200 + 89) / 90 = 14 ticks.
     */
    public static int rateIntervalTicks(int amountPerMinute) {
        if (amountPerMinute <= 0) {
            return 0;
        }
        return Math.max(1, (TICKS_PER_MINUTE + amountPerMinute - 1) / amountPerMinute);
    }

    /**
     * Spreads a per-minute amount across a 1200 tick cycle through amountForTick.
     */
    public static int rateForTick(int amountPerMinute, long tick) {
        return amountForTick(amountPerMinute, TICKS_PER_MINUTE, tick);
    }

    public static String outputRateText(int outputCount, int trialSeconds) {
        return outputRateComponent(outputCount, trialSeconds).getString();
    }

    /**
     * A non-positive count or trial length gives the rate_none text instead of dividing.
     */
    public static Component outputRateComponent(int outputCount, int trialSeconds) {
        if (outputCount <= 0 || trialSeconds <= 0) {
            return Component.translatable("tooltip.ggg_moduleworks.template.rate_none");
        }
        return Component.translatable(
            "tooltip.ggg_moduleworks.template.rate_text",
            formatDecimal(outputPer20Ticks(outputCount, trialSeconds)),
            formatDecimal(outputPerMinute(outputCount, trialSeconds))
        );
    }

    public static String formatPerMinute(double perMinute) {
        return formatDecimal(perMinute);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, and %.2f
     * rounds to two places.
     */
    public static String formatDecimal(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    public static int roundedOutputCount(int outputCount, int tolerancePercent) {
        return outputCount;
    }

    public static ResourceLocation outputItemId(ItemStack stack) {
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return null;
        }
        return ResourceLocation.tryParse(tag.get().getString("OutputItem"));
    }

    /**
     * Same as createItemTemplateOutputStack but reads the factory template's OutputItem.
     */
    public static ItemStack createOutputStack(ItemStack templateStack, int count) {
        ResourceLocation outputItemId = outputItemId(templateStack);
        if (outputItemId == null || count <= 0) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(outputItemId);
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item, count);
    }

    /**
     * Lines are added in a fixed order; role lines only appear for a recognised role, and energy,
     * stress and input lines only when positive.
     */
    public static void addTemplateSummary(ItemStack stack, List<Component> tooltip) {
        Optional<CompoundTag> tag = rootTag(stack);
        if (tag.isEmpty()) {
            return;
        }
        CompoundTag data = tag.get();
        ResourceLocation outputItemId = ResourceLocation.tryParse(data.getString("OutputItem"));
        int finalCount = data.getInt("OutputCount");
        // Data without RawOutputCount reads the raw count as the final count, so no raw_count line
        // is shown.
        int rawCount = data.contains("RawOutputCount") ? data.getInt("RawOutputCount") : finalCount;
        int trialSeconds = data.getInt("TrialSeconds");
        // Counts list entries, not distinct ids, so two entries for one id count as two types.
        int materialTypes = data.getList(MATERIALS_KEY, Tag.TAG_COMPOUND).size();
        int inputTypes = data.getList(INPUTS_KEY, Tag.TAG_COMPOUND).size();
        int energyPerTick = Math.max(0, data.getInt(ENERGY_PER_TICK_KEY));
        double stressRequirement = Math.max(0.0, data.getDouble(STRESS_REQUIREMENT_KEY));
        String role = data.getString(TEMPLATE_ROLE_KEY);
        if (TEMPLATE_ROLE_MASTER.equals(role)) {
            tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.type_master"));
            tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.master_hint"));
        } else if (TEMPLATE_ROLE_DEPLOYABLE.equals(role)) {
            tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.type_deployable"));
        }
        tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.output", itemDisplayComponent(outputItemId)));
        tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.count", finalCount, trialSeconds));
        if (rawCount != finalCount) {
            tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.raw_count", rawCount, trialSeconds));
        }
        tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.rate", outputRateComponent(finalCount, trialSeconds)));
        if (energyPerTick > 0) {
            tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.energy", energyPerTick));
        }
        if (stressRequirement > 0.0) {
            tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.stress", formatDecimal(stressRequirement)));
        }
        tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.material_types", materialTypes));
        if (inputTypes > 0) {
            tooltip.add(Component.translatable("tooltip.ggg_moduleworks.template.input_types", inputTypes));
        }
    }

    public static String itemDisplayName(ResourceLocation itemId) {
        return itemDisplayComponent(itemId).getString();
    }

    public static String itemDisplayName(ItemStack stack) {
        return itemDisplayComponent(stack).getString();
    }

    /**
     * A null id gives "unknown_item" and an id that resolves to air shows its raw id text;
     * otherwise the name comes from a fresh one-item stack.
     */
    public static Component itemDisplayComponent(ResourceLocation itemId) {
        if (itemId == null) {
            return Component.literal("unknown_item");
        }
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return Component.literal(itemId.toString());
        }
        return safeItemDisplayComponent(new ItemStack(item), itemId);
    }

    public static Component itemDisplayComponent(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Component.literal("unknown_item");
        }
        return safeItemDisplayComponent(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Tries the stack's hover name, then the item's translation key, then the registry id; a
     * Throwable from either lookup is logged and the next fallback is tried.
     */
    private static Component safeItemDisplayComponent(ItemStack stack, ResourceLocation itemId) {
        try {
            Component hoverName = stack.getHoverName();
            if (hoverName != null && !hoverName.getString().isBlank()) {
                return hoverName;
            }
        } catch (Throwable throwable) {
            // VirtualMachineError is rethrown before logging so errors such as running out of
            // memory still propagate.
            rethrowFatal(throwable);
            logDisplayNameFailure(itemId, throwable);
        }

        try {
            String descriptionId = stack.getItem().getDescriptionId();
            if (descriptionId != null && !descriptionId.isBlank()) {
                return Component.translatable(descriptionId);
            }
        } catch (Throwable throwable) {
            rethrowFatal(throwable);
            logDisplayNameFailure(itemId, throwable);
        }

        return itemId != null ? Component.literal(itemId.toString()) : Component.literal("unknown_item");
    }

    private static void logDisplayNameFailure(ResourceLocation itemId, Throwable throwable) {
        String itemName = itemId != null ? itemId.toString() : "unknown_item";
        // add returns true only the first time an id string is seen, which keeps repeated failures
        // from flooding the log.
        if (DISPLAY_NAME_FAILURES.add(itemName)) {
            GggCompactMachines.LOGGER.warn(
                "Failed to resolve item display name for {}, falling back to registry id",
                itemName,
                throwable
            );
        }
    }

    private static void rethrowFatal(Throwable throwable) {
        if (throwable instanceof VirtualMachineError fatalError) {
            throw fatalError;
        }
    }

    // Spreads the amount evenly over the cycle and returns the share falling on the given tick.
    private static int amountForTick(int amount, long cycleTicks, long tick) {
        if (amount <= 0 || cycleTicks <= 0L) {
            return 0;
        }
        // floorMod keeps the position in range 0 to cycleTicks - 1 even for negative ticks.
        long cycleTick = Math.floorMod(tick, cycleTicks);
        // Each tick gets the rise in floor(position * amount / cycleTicks); for amount 3 over 20
        // ticks the shares fall on ticks 6, 13 and 19, one each.
        long previousAmount = cycleTick * amount / cycleTicks;
        long currentAmount = (cycleTick + 1L) * amount / cycleTicks;
        long result = currentAmount - previousAmount;
        // The difference is clamped to Integer.MAX_VALUE before narrowing to int.
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private static void setTemplateRoot(ItemStack stack, CompoundTag data) {
        CompoundTag root = new CompoundTag();
        root.put(ROOT_KEY, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * A missing root key reads as an empty compound, so a present but empty compound also counts
     * as no template data.
     */
    private static Optional<CompoundTag> rootTag(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return Optional.empty();
        }
        // copyTag returns a copy, so callers changing the returned compound do not change the
        // stack.
        CompoundTag root = customData.copyTag();
        CompoundTag data = root.getCompound(ROOT_KEY);
        return data.isEmpty() ? Optional.empty() : Optional.of(data);
    }

    private static Optional<CompoundTag> itemTemplateRootTag(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return Optional.empty();
        }
        CompoundTag root = customData.copyTag();
        CompoundTag data = root.getCompound(ITEM_TEMPLATE_ROOT_KEY);
        return data.isEmpty() ? Optional.empty() : Optional.of(data);
    }

    /**
     * A null registry key is replaced with a fixed fallback id so callers always receive a
     * non-null id.
     */
    private static ResourceLocation itemId(ItemStack stack) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return itemId != null ? itemId : ResourceLocation.fromNamespaceAndPath("ggg_moduleworks", "unknown");
    }

    /**
     * Count must be positive and the key non-blank for an entry to be written or read back.
     */
    public record TemplateDependency(
        String key,
        ResourceLocation outputItemId,
        int count,
        Map<ResourceLocation, Integer> materials
    ) {
    }
}
