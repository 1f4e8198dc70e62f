/*
 * Checks that ObjectId keeps its string form exactly as given, and that intify yields a number
 * only for a fully numeric string and null otherwise.
 */
package com.branenia.rails_droid.test;

import com.branenia.rails_droid.ObjectId;

import junit.framework.Assert;

import org.junit.Test;

public final class ObjectIdTest {

  @Test
  public void testStringify() {
    ObjectId numericId = new ObjectId("123");
    Assert.assertEquals("123", numericId.stringify());

    ObjectId alphaNumericId = new ObjectId("abc123");
    Assert.assertEquals("abc123", alphaNumericId.stringify());
  }

  @Test
  public void testIntify() {
    ObjectId numericId = new ObjectId("123");
    // intify returns a boxed number, unwrapped here with intValue.
    Assert.assertEquals(123, numericId.intify().intValue());

    ObjectId suffixedId = new ObjectId("123x");
    Assert.assertEquals(null, suffixedId.intify());
  }
}
