/*
 * A JAX-RS body reader and writer that converts any Java type to and from JSON with one Gson
 * instance. The runtime first asks isReadable or isWriteable, which accept only JSON subtypes,
 * then calls readFrom or writeTo; both use UTF-8 and pass the generic type, so a parameterised
 * type such as a list of beans keeps its element type.
 */
package org.talend.ipaas.rt.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import com.google.gson.Gson;

/**
 * Reads and writes JSON bodies with Gson, for JAX-RS clients and services.
 */
@Provider
@Consumes({MediaType.APPLICATION_JSON, "application/*+json"})
@Produces({MediaType.APPLICATION_JSON, "application/*+json"})
public class GsonJAXRSProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    private final Gson gson = new Gson();

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isJson(mediaType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
        Reader reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8);
        return gson.fromJson(reader, genericType);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isJson(mediaType);
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the JAX-RS runtime that the length is not known in advance, so it works out the
        // length itself.
        return -1;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        gson.toJson(t, genericType, writer);
        // Flushed but not closed: the writer's buffered bytes must reach the entity stream, which
        // belongs to the runtime and must stay open.
        writer.flush();
    }

    private static boolean isJson(MediaType mediaType) {
        // Only the subtype is checked, so "application/problem+json" and "text/json" pass too, and
        // a null media type is refused.
        return null != mediaType && mediaType.getSubtype().endsWith("json");
    }
}
