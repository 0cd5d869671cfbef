// Stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelData (host type): only what OmniControl calls.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
