/*
 * Gson adapters that write an Android Uri as its plain string and read it back with Uri.parse,
 * plus a helper that copies a Java array into an org.json JSONArray.
 */
package com.melrolin.utils;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Array;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtils
{
	public static class UriSerializer implements JsonSerializer<Uri>
	{
		@Override
		public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context)
		{
			return new JsonPrimitive(src.toString());
		}
	}

	public static class UriDeserializer implements JsonDeserializer<Uri>
	{
		@Override
		public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
		{
			return Uri.parse(json.getAsString());
		}
	}

	public static JSONArray newJSONArray(Object initialValue) throws JSONException
	{
		JSONArray jsonArray = new JSONArray();
		// Reflection handles object and primitive arrays alike, so int[]{1, 2} becomes [1,2] with
		// boxed values. Any non-array, including strings and collections, throws, and null fails
		// at getClass.
		if (initialValue.getClass().isArray())
		{
			int length = Array.getLength(initialValue);
			for (int i = 0; i < length; i++) jsonArray.put(Array.get(initialValue, i));
		}
		else
		{
			throw new JSONException("JSONArray initial value should be a string or collection or array.");
		}

		return jsonArray;
	}
}
