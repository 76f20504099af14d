/*
 * Gson deserializer for the polymorphic resource type. It reads the string in the JSON object's
 * type field and hands the whole object back to Gson's context, to be read as the matching
 * concrete class.
 */
package com.melrolin.models.playerfm;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.melrolin.campaigns.models.Campaign;

import java.lang.reflect.Type;

public class TypeableResourceGsonAdapter implements JsonDeserializer<TypeableResource> {

	@Override
	public TypeableResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		Class<?> resourceClass = null;
		JsonObject obj = json.getAsJsonObject();
		JsonPrimitive primitive = (JsonPrimitive) obj.get("type");
		String type = primitive.getAsString();

		// Matching is exact and case-sensitive, because a switch on a String compares with equals.
		switch (type) {
			case "channel":
				resourceClass = Channel.class;
				break;
			case "series":
				resourceClass = Series.class;
				break;
			case "episode":
				resourceClass = Episode.class;
				break;
			case "campaign":
				resourceClass = Campaign.class;
				break;
		}

		// unknown types yield null
		return resourceClass != null ? context.deserialize(obj, resourceClass) : null;
	}
}
