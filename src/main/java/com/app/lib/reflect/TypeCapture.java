package com.app.lib.reflect;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Represents a generic type {@code T} together with its raw class and a
 * cached hash code.
 */
public class TypeCapture<T> {
    final Type type;
    final Class<? super T> rawType;
    final int hash;

    /**
     * Constructs a new type literal. Derives the represented type from the
     * first type argument of the generic superclass.
     */
    @SuppressWarnings("unchecked")
    protected TypeCapture() {
        // A plain Class here means no type argument was given, so there is nothing to capture and
        // construction fails.
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        // Only the first type argument is kept; rawType and hash below are both derived from this
        // canonical form.
        this.type = $Gson$Types.canonicalize(((ParameterizedType) superClass).getActualTypeArguments()[0]);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        // Cached once because every field is final; hashCode never recomputes it.
        this.hash = type.hashCode();
    }

    /**
     * Constructs a type literal for the given type.
     */
    @SuppressWarnings("unchecked")
    private TypeCapture(Type type) {
        // Null is rejected before canonicalizing.
        this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

  

    /**
     * Returns the type literal's raw class. For example, the raw class for
     * {@code TypeCapture<List<String>>} is {@code List.class}.
     */
    public final Class<? super T> getRawType() {
        return rawType;
    }

    /**
     * Gets underlying {@code Type} instance.
     */
    public final Type getType() {
        return type;
    }

    /**
     * Gets hash code
     */
    @Override
    public final int hashCode() {
        return this.hash;
    }

    /**
     * Checks if two type literals are equal.
     */
    @Override
    public final boolean equals(Object o) {
        // Equality looks only at the canonical type; rawType and hash follow from it.
        return o instanceof TypeCapture
                && $Gson$Types.equals(type, ((TypeCapture<?>) o).type);
    }

    /**
     * Gets string representation.
     */
    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }

    /**
     * Gets type literal for the given {@code Type} instance.
     */
    public static TypeCapture<?> get(Type type) {
       // The static type is unknown here, so the result is wildcarded.
       return new TypeCapture<Object>(type);
    }

    /**
     * Gets type literal for the given {@code Class} instance.
     */
    public static <T> TypeCapture<T> get(Class<T> type) {
        // A Class argument fixes T, so the result keeps its type parameter.
        return new TypeCapture<T>(type);
    }
}
