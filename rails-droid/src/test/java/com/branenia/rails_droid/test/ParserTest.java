/*
 * Exercises JsonParser and XmlParser with path expressions. Paths use dotted names, [n] indices
 * counted from zero and ':' for XML attributes, convert values to the requested type, and give
 * null for absent paths.
 */
package com.branenia.rails_droid.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.branenia.sdk.parse.JsonParser;
import com.branenia.sdk.parse.XmlParser;

import org.junit.Test;

public final class ParserTest {

    @Test
    public void jsonPathPicksTypedValues() {
        JsonParser parser = new JsonParser("{\"data\":{\"items\":[{\"name\":\"a\"},{\"name\":\"b\",\"n\":7}]}}");
        // items[1] is the second element, so the name read is "b".
        assertEquals("b", parser.parse("data.items[1].name", String.class));
        // The JSON number 7 comes back as an Integer when Integer is requested.
        assertEquals(Integer.valueOf(7), parser.parse("data.items[1].n", Integer.class));
        assertNull(parser.parse("data.missing", String.class));
    }

    @Test
    public void xmlPathPicksTextAndAttributes() {
        XmlParser parser = new XmlParser("<root><items><item id=\"1\">a</item><item id=\"2\">b</item></items><count>3</count></root>");
        // The path may begin with the root element's name; items[1] picks the second item, whose
        // text is "b".
        assertEquals("b", parser.parse("root.items[1]", String.class));
        // The path may also begin below the root. Without an index the first matching item is
        // used, and ':id' reads its attribute "1".
        assertEquals("1", parser.parse("items.item:id", String.class));
        assertEquals(Integer.valueOf(3), parser.parse("count", Integer.class));
        assertNull(parser.parse("root.missing", String.class));
    }

    @Test
    public void xmlValuesArriveAsWrittenAndMissingOnesAsNull() {
        // Attribute values keep their inner double quotes and text keeps its backslashes; the Java
        // literals here are escaped to match.
        XmlParser parser = new XmlParser("<root><q say='a \"b\"'/><path>C:\\temp\\new</path><empty/></root>");
        assertEquals("a \"b\"", parser.parse("q:say", String.class));
        assertEquals("C:\\temp\\new", parser.parse("path", String.class));
        assertNull(parser.parse("q:other", String.class));
        // An element with no text reads as null, not as an empty string.
        assertNull(parser.parse("empty", String.class));
    }
}
