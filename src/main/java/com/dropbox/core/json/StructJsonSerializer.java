/*
 * Gives Jackson serializers for structured types a shared shape: subclasses write only the fields,
 * and serialize wraps them in a JSON object unless the instance was built in unwrapping mode. In
 * that mode the fields go straight into the enclosing object. Unwrapping support is opt-in: the
 * default asUnwrapping throws, so a subclass must override it to return an unwrapping instance.
 */
package com.dropbox.core.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

/**
 * Base implementation for Serializers for structures.
 */
public abstract class StructJsonSerializer<T> extends StdSerializer<T> {
    /**
     * Fixed version id for Java serialization of serializer instances.
     */
    private static final long serialVersionUID = 0L;

    private final boolean unwrapping;

    protected StructJsonSerializer(Class<T> cls) {
        this(cls, false);
    }

    protected StructJsonSerializer(Class<T> cls, boolean unwrapping) {
        super(cls);
        this.unwrapping = unwrapping;
    }

    // Writes the structure's fields; the enclosing object is handled by serialize()
    protected abstract void serializeFields(T value, JsonGenerator jg, SerializerProvider provider) throws IOException;

    @Override
    public boolean isUnwrappingSerializer() {
        return unwrapping;
    }

    @Override
    public final void serialize(T value, JsonGenerator jg, SerializerProvider provider) throws IOException {
        // When unwrapping, no object braces are written, so serializeFields must emit only
        // name-value pairs into an object that the caller has already opened.
        if (!unwrapping)
            jg.writeStartObject();

        serializeFields(value, jg, provider);

        if (!unwrapping)
            jg.writeEndObject();
    }

    protected JsonSerializer<T> asUnwrapping() {
        throw new IllegalStateException(getClass().toString() + " does not support unwrapping.");
    }

    @Override
    public JsonSerializer<T> unwrappingSerializer(NameTransformer nameTransformer) {
        // The name transformer is ignored; only asUnwrapping decides what is returned.
        return asUnwrapping();
    }
}
