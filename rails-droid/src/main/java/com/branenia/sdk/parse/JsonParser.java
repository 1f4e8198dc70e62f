package com.branenia.sdk.parse;

import com.branenia.rails_droid.RemoteRailsConfig;
import com.google.gson.JsonElement;

/**
 * 
 * A parser for JSON data. Implements the {@link Parser} interface.
 *
 */
public class JsonParser implements Parser{

	JsonElement mRootJsonElement;
	/**
	 * Constructs a {@link JsonParser} with a raw JSON string.
	 * Will error on invalid JSON data.
	 * 
	 * @param input	
	 * 		The raw JSON string to parse.
	 */
	public JsonParser(String input) {
		mRootJsonElement = new com.google.gson.JsonParser().parse(input);
	}
	
	/**
	 * Constructs a {@link JsonParser} with a {@link JsonElement}
	 * 
	 * @param jsonElement
	 * 		A JsonElement.
	 */
	public JsonParser(JsonElement jsonElement) {
		mRootJsonElement = jsonElement;
	}
	
	/**
	 * Set the root JSON element.
	 * 
	 * @param jsonElement
	 */
	public void setRootElement(JsonElement jsonElement) {
		mRootJsonElement = jsonElement;
	}
	
	/**
	 * Returns the root JSON element
	 * 
	 * @return {@link JsonElement}
	 * 		The root JSON element.
	 */
	public JsonElement getRootElement() {
		return mRootJsonElement;
	}
	
	/**
	 * Parse the JSON fragment at objectMapping and convert it to an object of type clazz.
	 * 
	 * @param objectMapping
	 * 		The path to the JSON fragment.
	 * @param clazz
	 * 		The target class to convert to.
	 * @return T
	 * 		An instance of an object of type clazz.
	 */
	@Override
	public <T>T parse(String objectMapping, Class<T> clazz) {
		JsonElement node = mRootJsonElement;

		// A dotted path selects the fragment. For "data.items[1]", the key "data" is taken, then
		// the key "items", then element 1 of that array.
		String[] mapping = objectMapping.split("\\.");

		for(int i = 0; i < mapping.length; i++) {
			final String key;
			int pos = -1;
			
			if (mapping[i].endsWith("]")) {
				key = mapping[i].substring(0, mapping[i].indexOf("["));
				// Integer.valueOf throws NumberFormatException for a non-numeric index, and an
				// out-of-range index throws from JsonArray.get.
				pos = Integer.valueOf(mapping[i].substring(mapping[i].indexOf("[") + 1, mapping[i].length()-1));
			}
			else {
				key = mapping[i];
			}
						
			// getAsJsonObject throws if the current node is not an object. A missing key returns
			// null instead of throwing.
			if (node.getAsJsonObject().has(key)) {
				node = node.getAsJsonObject().get(key);
				
				if (pos != -1)
					node = node.getAsJsonArray().get(pos);
			}
			else {
				return null;
			}
		}
		
		// A JsonElement target gets the raw node back without going through Gson.
		if(clazz == JsonElement.class) {
			return (T)node;
		}
		
		return RemoteRailsConfig.getInstance().getGsonSerializer().fromJson(node, clazz);
	}	
}
