// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.network.syncher;

import java.util.List;

// Entity data synced to clients. No data item is tracked here (there are no clients), so nothing is ever dirty.
public class SynchedEntityData {
    public record DataValue<T>() {
    }

    public List<DataValue<?>> packDirty() {
        return null;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        return null;
    }
}
