/*
 * Boots the mod and runs a server for 20 ticks with Create absent, then checks that the compat
 * flag is off, that the mod registered a fixed number of blocks, items, block entity types and
 * menus with the Create-only entries left null, and that none of four Create-related classes was
 * ever loaded.
 */
package com.cyvitra.compactmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModItems;
import com.cyvitra.compactmachines.registry.ModMenus;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Runs in a JVM without Create (see mod/pom.xml). */
class NoCreateBootTest {
    /**
     * Counts only ids in the mod's namespace, so vanilla and other entries leave the totals
     * unchanged.
     */
    private static long count(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(GggCompactMachines.MOD_ID)).count();
    }

    @Test
    void bootsAndRunsWithoutCreateAndLoadsNoCreateClass() throws Throwable {
        TestHost.boot();
        MinecraftServer server = new MinecraftServer();
        server.start();
        server.tickServer(20);
        server.stopServer();

        assertFalse(ModCompatFlags.CREATE_LOADED);
        assertEquals(8, count(BuiltInRegistries.BLOCK));
        assertEquals(12, count(BuiltInRegistries.ITEM));
        assertEquals(8, count(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(9, count(BuiltInRegistries.MENU));
        assertNull(ModBlocks.TRIAL_STRESS_OUTPUT);
        assertNull(ModItems.STRESS_TEMPLATE_PRODUCER);
        assertNull(ModBlockEntities.STRESS_TEMPLATE_PRODUCER);
        assertNull(ModMenus.TRIAL_STRESS_OUTPUT);

        ClassLoader loader = NoCreateBootTest.class.getClassLoader();
        // findLoadedClass is protected, so a private lookup into ClassLoader is used to ask
        // whether the loader already holds each class without loading it in the act, as
        // Class.forName would.
        MethodHandle findLoadedClass = MethodHandles.privateLookupIn(ClassLoader.class, MethodHandles.lookup())
            .findVirtual(ClassLoader.class, "findLoadedClass", MethodType.methodType(Class.class, String.class));
        for (String name : new String[] {
            "com.simibubi.create.content.kinetics.base.KineticBlockEntity",
            "com.simibubi.create.content.kinetics.base.HorizontalKineticBlock",
            "com.cyvitra.compactmachines.compat.create.StressTemplateProducerBlockEntity",
            "com.cyvitra.compactmachines.compat.create.TrialStressOutputBlockEntity"}) {
            assertNull(findLoadedClass.invoke(loader, name), name + " was loaded");
        }
    }
}
