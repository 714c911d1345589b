// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the four primitive types the
// plugin stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /**
     * Has no toPrimitive or fromPrimitive, which Bukkit's data types implement.
     */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override
        public Class<T> getPrimitiveType() { return type; }

        @Override
        public Class<T> getComplexType() { return type; }
    }
}
