// Stand-in for NeoForge: a key of the data a baked model is given, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
