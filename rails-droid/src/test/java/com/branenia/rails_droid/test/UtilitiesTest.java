/*
 * Tests Utilities' conversion between JSON text and TestObject in both directions, plus
 * deserializeArray for JSON arrays. JSON going in is built with Gson or written by hand, and the
 * results are checked through TestObject getters. JSON coming out is parsed with Gson's JsonParser
 * and checked field by field. One test also sends a converted object through Java serialization to
 * confirm that its nested collections survive.
 */
package com.branenia.rails_droid.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.Utilities;
import com.branenia.rails_droid.test.models.TestObject;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public final class UtilitiesTest {
    @Test
    public void testTransformJsonToObject() {
        Gson gson = new Gson();
        TestObject orig = new TestObject();

        orig.setObjectId("10");
        String json = gson.toJson(orig);

        // value0 is never set on orig, so the expected 1 relies on the value a new TestObject
        // carries through the round trip.
        TestObject j = (TestObject) Utilities.transformJsonToObject(json, TestObject.class);
        assertEquals(j.getValue0(), 1);
        assertEquals("10", j.getObjectId().stringify());
    }

    @Test
    public void testTransformJsonWithArrayToObject() {
        // The hand-written input uses = between names and values, so the test relies on
        // transformJsonToObject accepting that lenient form. arr must hold the two strings in
        // order.
        String json = "{\"value1\"=\"cow\", \"arr\"=[\"yup\",\"cat\"]}";

        TestObject j = (TestObject) Utilities.transformJsonToObject(json, TestObject.class);
        assertEquals(j.getValue1(), "cow");

        String[] array = { "yup", "cat" };
        assertArrayEquals(array, j.getArr().toArray());
    }

    @Test
    public void testTransformJsonWithNestedArrayToObject() {
        String json = "{\"value1\"=\"cow\", \"arr2\"=[{\"p\":\"1 level deep\"}]}";

        TestObject testObject = (TestObject) Utilities.transformJsonToObject(json, TestObject.class);
        assertEquals(testObject.getValue1(), "cow");

        // Objects inside arr2 must come back as HashMap instances, or this cast throws
        // ClassCastException.
        HashMap hash0 = (HashMap) testObject.getArr2().get(0);
        assertEquals("1 level deep", hash0.get("p"));

        json = "{\"value1\"=\"cow\", \"arr2\"=[{\"p\":{\"q\":\"2 levels deep\"}}]}";
        testObject = (TestObject) Utilities.transformJsonToObject(json, TestObject.class);

        hash0 = (HashMap) testObject.getArr2().get(0);
        // The second nesting level, reached through key p, is also a HashMap.
        HashMap innerHash = (HashMap) hash0.get("p");

        assertEquals("2 levels deep", innerHash.get("q"));
    }

    @Test
    public void testTransformJsonWithArrayToObjectSerializable() throws IOException, ClassNotFoundException {
        String json = "{\"value1\"=\"mop\", \"arr2\"=[{\"q\":[\"talk to me\", \"hello\"]}]}";
        TestObject j = (TestObject) Utilities.transformJsonToObject(json, TestObject.class);

        // serialize the object
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream);
        // writeObject throws NotSerializableException unless TestObject and the nested map and
        // list it holds are all serializable.
        oos.writeObject(j);
        byte[] bytes = byteArrayOutputStream.toByteArray();

        // deserialize the object
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        TestObject o = (TestObject) objectInputStream.readObject();

        assertEquals("mop", o.getValue1());

        ArrayList<String> array = new ArrayList<String>();
        array.add("talk to me");
        array.add("hello");
        // After the round trip, the inner JSON array must equal a list of the same strings in the
        // same order.
        assertEquals(array, ((HashMap) o.getArr2().get(0)).get("q"));
    }

    @Test
    public void testTransformJsonWithHashToObject() {
        String json = "{\"animal\":\"cow\", \"stuff_hash\":{\"key0\":\"value0\"}}";

        TestObject j = (TestObject) Utilities.transformJsonToObject(json, TestObject.class);
        // The JSON key stuff_hash fills the field read by getStuffHash.
        assertEquals("value0", j.getStuffHash().get("key0"));
    }

    @Test
    public void testTransformObjectWithHashToJson() {
        TestObject object = new TestObject();
        HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("key0", "value0");
        hash.put("key1", "1");
        object.setStuffHash(hash);

        String json = Utilities.transformObjectToJson(object);

        JsonElement jelement = new JsonParser().parse(json);
        JsonObject jobject = jelement.getAsJsonObject();

        // The map is compared as a raw string, so the two keys must come out in this order, under
        // the key stuff_hash.
        assertEquals("{\"key0\":\"value0\",\"key1\":\"1\"}", jobject.get("stuff_hash").toString());
    }

    @Test
    public void testTransformObjectWithArrayToJson() {
        TestObject object = new TestObject();
        ArrayList<Object> list = new ArrayList<Object>();
        list.add("value0");
        list.add("value1");
        list.add("1");
        object.setArr(list);

        String json = Utilities.transformObjectToJson(object);

        JsonElement jelement = new JsonParser().parse(json);
        JsonObject jobject = jelement.getAsJsonObject();

        assertEquals("[\"value0\",\"value1\",\"1\"]", jobject.get("arr").toString());
    }

    @Test
    public void testTransformObjectToJson() {
        TestObject object = new TestObject();
        object.setObjectId("10");
        object.setValue0(2);
        object.setValue3(null);
        object.setNumber0(1);

        String json = Utilities.transformObjectToJson(object);

        JsonElement jelement = new JsonParser().parse(json);
        JsonObject jobject = jelement.getAsJsonObject();

        // The id given to setObjectId is written under the key id. value3 was set to null and is
        // not checked.
        assertEquals("10", jobject.get("id").getAsString());
        assertEquals(2, jobject.get("value0").getAsInt());
        assertEquals(1, jobject.get("number0").getAsInt());
    }

    @Test
    public void testDeserializeFromCollection() {
        // The values are quoted strings, yet they are read back through the int getter as 314159
        // and 2, so numeric strings must be converted to numbers.
        String json = "[{\"value0\"=\"314159\"},{\"value0\"=\"2\"}]";

        // deserializeArray is called on a throwaway TestObject and must return one object per
        // array element, two here, in array order.
        ArrayList<RemoteObject> objects = new TestObject().deserializeArray(json);
        assertEquals(2, objects.size());

        assertEquals(314159, ((TestObject)objects.get(0)).getValue0());
        assertEquals(2, ((TestObject)objects.get(1)).getValue0());
    }
}
