// Stand-in for Minecraft client: a plain titled toast with a message, written from this project's calls; not the real API.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows a toast, or updates the one already shown for the id. */
    public static void add(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        SystemToast shown = toasts.getToast(SystemToast.class, id);
        if (shown == null) {
            toasts.addToast(new SystemToast(id, title, message));
        } else {
            shown.title = title;
            shown.message = message;
        }
    }

    public Component getTitle() {
        return title;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    public Object getToken() {
        return id;
    }

    public static class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }
}
