// Stand-in for Paper's persistent data container: typed values (String, Integer, Double, Byte)
// by key, kept in insertion order.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class DataContainer implements PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Casts the value straight to the primitive type instead of converting it through the
        // type's toPrimitive as Paper does, so only types whose primitive and complex types match
        // work here.
        values.put(key, type.getPrimitiveType().cast(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return has(key, type) ? type.getComplexType().cast(values.get(key)) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value == null ? defaultValue : value;
    }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public boolean isEmpty() { return values.isEmpty(); }

    /** Each value as text with its type in front: "I:5", "D:1.5", "B:1", "S:text". */
    Map<String, String> serialize() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.toString(), v.getClass().getSimpleName().charAt(0) + ":" + v));
        return out;
    }

    void deserialize(Map<?, ?> map) {
        map.forEach((k, v) -> {
            String s = String.valueOf(v), text = s.substring(2);
            Object value = switch (s.charAt(0)) {
                case 'I' -> Integer.valueOf(text);
                case 'D' -> Double.valueOf(text);
                case 'B' -> Byte.valueOf(text);
                default -> text;
            };
            values.put(NamespacedKey.fromString(String.valueOf(k)), value);
        });
    }
}
