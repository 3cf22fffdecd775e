// Stand-in for NeoForge: the mod-bus event in which mods register their payloads, written from this project's calls; not the real API.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final List<PayloadRegistrar> registrars = new ArrayList<>();

    public RegisterPayloadHandlersEvent() {
    }

    /** A registrar for payloads of the given network version. */
    public PayloadRegistrar registrar(String version) {
        PayloadRegistrar registrar = new PayloadRegistrar(version);
        registrars.add(registrar);
        return registrar;
    }

    /** Every payload registered through this event so far (for the host and tests). */
    public List<PayloadRegistrar.Registration<?>> getRegistrations() {
        List<PayloadRegistrar.Registration<?>> all = new ArrayList<>();
        registrars.forEach(r -> all.addAll(r.getRegistrations()));
        return Collections.unmodifiableList(all);
    }
}
