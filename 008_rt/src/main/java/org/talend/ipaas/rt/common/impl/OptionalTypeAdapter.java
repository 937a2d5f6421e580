package org.talend.ipaas.rt.common.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

/**
 * Writes an Optional as its value, or leaves it out when empty, and reads a value back into an
 * Optional of the declared element type. Registered for the raw Optional class, it serves every
 * Optional&lt;T&gt; field; Gson handles JSON null itself.
 *
 * @param <T> the element type
 */
public class OptionalTypeAdapter<T> implements JsonSerializer<Optional<T>>, JsonDeserializer<Optional<T>> {

    @Override
    public JsonElement serialize(Optional<T> src, Type typeOfSrc, JsonSerializationContext context) {
        // An empty Optional becomes JsonNull, which Gson leaves out of objects unless null
        // serialization is turned on.
        return src.isPresent() ? context.serialize(src.get(), elementType(typeOfSrc)) : JsonNull.INSTANCE;
    }

    @Override
    public Optional<T> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A value that reads as null gives an empty Optional rather than an exception.
        return Optional.ofNullable(context.deserialize(json, elementType(typeOfT)));
    }

    private static Type elementType(Type optionalType) {
        // A raw Optional has no type argument, so Gson reads the value as Object: a map, list,
        // string, number or boolean.
        return optionalType instanceof ParameterizedType
                ? ((ParameterizedType) optionalType).getActualTypeArguments()[0]
                : Object.class;
    }
}
