// Stand-in for JEI's GuiHandlerRegistration (host not served): records the ghost ingredient
// handlers per screen class, for whoever plays JEI's part to look up.
package mezz.jei.library.load.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.Screen;

public class GuiHandlerRegistration implements IGuiHandlerRegistration {
    private final Map<Class<?>, IGhostIngredientHandler<?>> ghostIngredientHandlers = new LinkedHashMap<>();

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostIngredientHandlers.put(guiClass, handler);
    }

    /** The handler registered for the screen's class or, failing that, for the nearest superclass. */
    @SuppressWarnings("unchecked")
    public <T extends Screen> Optional<IGhostIngredientHandler<T>> getGhostIngredientHandler(T screen) {
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            IGhostIngredientHandler<?> handler = ghostIngredientHandlers.get(type);
            if (handler != null) {
                return Optional.of((IGhostIngredientHandler<T>) handler);
            }
        }
        return Optional.empty();
    }
}
