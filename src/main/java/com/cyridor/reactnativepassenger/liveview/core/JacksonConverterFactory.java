/*
 * Plugs Jackson into Retrofit, so that request bodies are serialized to JSON and response bodies
 * are parsed from JSON by one ObjectMapper. For each endpoint, Retrofit asks the factory for a
 * converter for the declared Java type. The factory builds a writer or reader bound to that type
 * and wraps it in a converter object. createDefault uses the mapper returned by
 * CommonJSONMapper.get().
 */
package com.cyridor.reactnativepassenger.liveview.core;

import com.cyridor.common.data.CommonJSONMapper;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.type.JavaType;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class JacksonConverterFactory extends Converter.Factory {
    /**
     * Every request body is sent with this content type, and its UTF-8 charset matches the
     * encoding Jackson writes bytes in by default.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    /**
     * Create an instance using a {@link ObjectMapper} instance for conversion.
     */
    public static JacksonConverterFactory createDefault() {
        return create(CommonJSONMapper.get());
    }

    /**
     * Create an instance using {@code mapper} for conversion.
     */
    public static JacksonConverterFactory create(ObjectMapper mapper) {
        return new JacksonConverterFactory(mapper);
    }

    private final ObjectMapper mapper;

    private JacksonConverterFactory(ObjectMapper mapper) {
        // A null mapper fails at construction rather than at the first conversion.
        if (mapper == null) throw new NullPointerException("mapper == null");
        this.mapper = mapper;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                            Annotation[] methodAnnotations, Retrofit retrofit) {

        // The writer is bound to the declared parameter type rather than the runtime class, so
        // generic and supertype declarations drive serialization.
        JavaType javaType = this.mapper.getTypeFactory().constructType(type);
        ObjectWriter writer = this.mapper.writerWithType(javaType);
        return new RequestBodyConverter<>(writer);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        JavaType javaType = this.mapper.getTypeFactory().constructType(type);
        // The reader is typed from the declared return type, so generic types such as lists keep
        // their element type when parsed.
        ObjectReader reader = this.mapper.reader(javaType);
        return new ResponseBodyConverter<>(reader);
    }

    public class RequestBodyConverter<T> implements Converter<T, RequestBody> {
        private final ObjectWriter objectWriter;

        RequestBodyConverter(ObjectWriter objectWriter) {
            this.objectWriter = objectWriter;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            // Serializes straight to bytes, with no intermediate string.
            byte[] bytes = objectWriter.writeValueAsBytes(value);
            return RequestBody.create(MEDIA_TYPE, bytes);
        }
    }

    public class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private ObjectReader objectReader;


        public ResponseBodyConverter(ObjectReader reader) {
            objectReader = reader;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            // charStream decodes with the response's declared charset, or UTF-8 when none is
            // given. The finally block closes the stream even when parsing throws.
            Reader reader = value.charStream();
            try {
                return objectReader.readValue(reader);
            } finally {
                reader.close();
            }
        }
    }

}
