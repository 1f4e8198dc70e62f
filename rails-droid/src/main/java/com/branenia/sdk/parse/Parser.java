package com.branenia.sdk.parse;

/**
 * Pulls a typed value out of a document by a path such as "data.items[1].name".
 */
public interface Parser {

	<T> T parse(String objectMapping, Class<T> clazz);
}
