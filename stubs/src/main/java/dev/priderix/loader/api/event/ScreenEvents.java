// Stand-in for the Heldix Loader's ScreenEvents: screen init and adding widgets to any screen.
package dev.priderix.loader.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    /** After every Screen init (re-inits included), fired from the outer init wrapper. */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(list -> (client, screen, width, height) -> {
        for (AfterInit l : list) l.afterInit(client, screen, width, height);
    });

    private static volatile Method addRenderableWidget;

    private ScreenEvents() {
    }

    /**
     * Adds the widget to the screen as renderable and child, like the screen's own
     * addRenderableWidget (which is protected, hence the reflective call). Returns the widget.
     */
    public static <T extends AbstractWidget> T addWidget(Screen screen, T widget) {
        Method method = addRenderableWidget;
        if (method == null) {
            method = addRenderableWidget = find();
        }
        try {
            method.invoke(screen, widget);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Screen.addRenderableWidget nicht aufrufbar", e);
        }
        return widget;
    }

    private static Method find() {
        for (Class<?> c = Screen.class; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("addRenderableWidget") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isAssignableFrom(AbstractWidget.class)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalStateException("Screen hat kein addRenderableWidget");
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int width, int height);
    }
}
