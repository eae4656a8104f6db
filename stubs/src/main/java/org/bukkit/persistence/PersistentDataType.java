// Stand-in for Paper 1.20.4's org.bukkit.persistence.PersistentDataType: the primitive types DeliverySystem uses.
package org.bukkit.persistence;

/**
 * Paper's interface also declares toPrimitive and fromPrimitive, while this one only exposes the
 * two classes.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();
}

final class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
    private final Class<T> type;

    PrimitivePersistentDataType(Class<T> type) {
        this.type = type;
    }

    @Override
    public Class<T> getPrimitiveType() {
        return type;
    }

    @Override
    public Class<T> getComplexType() {
        return type;
    }
}
