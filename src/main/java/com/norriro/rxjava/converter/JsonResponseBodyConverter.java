/*
 * Turns a Retrofit response body into an org.json value, picking JSONObject or JSONArray by the
 * body's first character. It returns null when neither matches or when parsing fails.
 */
package com.norriro.rxjava.converter;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

public class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    @Override
    public T convert(ResponseBody value) throws IOException {
        try {
            String result = value.string();
            // The test is on the raw first character, so a body that starts with whitespace also
            // falls through to null.
            if(result.startsWith("{")){
                return (T)new JSONObject(result);
            }else if (result.startsWith("[")){
                return (T)new JSONArray(result);
            }
        } catch (JSONException e) {
        }
        return null ;
    }
}
