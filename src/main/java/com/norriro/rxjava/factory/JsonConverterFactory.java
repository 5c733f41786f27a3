/*
 * Plugs a response converter into Retrofit: every response body is handed to a
 * JsonResponseBodyConverter, whatever its declared type.
 */
package com.norriro.rxjava.factory;

import com.norriro.rxjava.converter.JsonResponseBodyConverter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 把响应体转换为 JSONObject/JSONArray
 */
public class JsonConverterFactory extends Converter.Factory {
    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Type and annotations are not checked, so this factory claims every response type;
        // converter factories added after it never get a response to convert.
        return new JsonResponseBodyConverter<Object>();
    }
}
