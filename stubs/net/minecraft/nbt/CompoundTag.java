// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// A named map of values: byte, int, long, float, double, string, nested compound, list of compounds.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Unlike Minecraft's CompoundTag, which implements Tag and holds Tag objects, this stub stores
 * plain Java values and has no Tag type; lists are put and read only as lists of compounds.
 */
public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    public void put(String key, CompoundTag value) { values.put(key, value); }
    public void putList(String key, List<CompoundTag> value) { values.put(key, new ArrayList<>(value)); }

    public boolean contains(String key) { return values.containsKey(key); }
    public Set<String> keySet() { return values.keySet(); }

    Object getRaw(String key) { return values.get(key); }
    void putRaw(String key, Object value) { values.put(key, value); }

    public String getStringOr(String key, String def) {
        return values.get(key) instanceof String s ? s : def;
    }

    public int getIntOr(String key, int def) {
        return values.get(key) instanceof Number n ? n.intValue() : def;
    }

    public long getLongOr(String key, long def) {
        return values.get(key) instanceof Number n ? n.longValue() : def;
    }

    public float getFloatOr(String key, float def) {
        return values.get(key) instanceof Number n ? n.floatValue() : def;
    }

    public double getDoubleOr(String key, double def) {
        return values.get(key) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBooleanOr(String key, boolean def) {
        return values.get(key) instanceof Number n ? n.byteValue() != 0 : def;
    }

    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public Optional<List<CompoundTag>> getList(String key) {
        return values.get(key) instanceof List<?> l ? Optional.of((List<CompoundTag>) l) : Optional.empty();
    }
}
