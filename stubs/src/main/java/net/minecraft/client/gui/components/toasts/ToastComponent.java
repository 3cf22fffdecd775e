// Stand-in for Minecraft client: the queue of shown toasts, written from this project's calls; not the real API.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }

    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : toasts) {
            if (type.isInstance(toast) && token.equals(toast.getToken())) {
                return (T) toast;
            }
        }
        return null;
    }

    /** The toasts shown so far (for the host and tests). */
    public List<Toast> getToasts() {
        return toasts;
    }

    public void clear() {
        toasts.clear();
    }
}
