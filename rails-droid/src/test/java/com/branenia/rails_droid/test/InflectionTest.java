/*
 * Pins Inflector's behavior on fixed words. It covers camelize with and without a leading capital,
 * underscore on runs of capitals, and pluralize/singularize round trips plus words that stay the
 * same.
 */
package com.branenia.rails_droid.test;

import com.branenia.rails_droid.Inflector;

import org.junit.Assert;
import org.junit.Test;

public final class InflectionTest {

  @Test
  public void testCamelization() {
    String snakeWord = "cow_hide";

    Assert.assertEquals("CowHide", Inflector.camelize(snakeWord));
    // The boolean picks the case of the first letter: false gives lower camel, and the
    // one-argument form gives upper camel.
    Assert.assertEquals("cowHide", Inflector.camelize(snakeWord, false));

    String snakeObjectWord = "dummy_object";

    Assert.assertEquals("DummyObject", Inflector.camelize(snakeObjectWord));
    Assert.assertEquals("dummyObject", Inflector.camelize(snakeObjectWord,
        false));

    // Input that is already camel case passes through unchanged with true, and with false only its
    // first letter is lowered.
    Assert
        .assertEquals("DummyObject", Inflector.camelize("DummyObject", true));
    Assert.assertEquals("dummyObject",
        Inflector.camelize("DummyObject", false));
  }

  @Test
  public void testUnderscore() {
    String camelWord = "CowHide";
    
    Assert.assertEquals("cow_hide", Inflector.underscore(camelWord));
    
    // A run of capitals counts as one word up to the capital that starts the next lower-case word,
    // so HTMLTidy splits before Tidy.
    String acronymWord = "HTMLTidy";
    
    Assert.assertEquals("html_tidy", Inflector.underscore(acronymWord));
    
    String acronymGeneratorWord = "HTMLTidyGenerator";
    
    Assert.assertEquals("html_tidy_generator", Inflector.underscore(acronymGeneratorWord));
  }

  @Test
  public void testPluralizationAndSingularization() {
    String carWord = "car";

    Assert.assertEquals("cars", Inflector.pluralize(carWord));
    Assert.assertEquals(carWord,
        Inflector.singularize(Inflector.pluralize(carWord)));

    String cowWord = "cow";

    Assert.assertEquals("cows", Inflector.pluralize(cowWord));
    Assert.assertEquals(cowWord,
        Inflector.singularize(Inflector.pluralize(cowWord)));

    Assert.assertEquals("prices", Inflector.pluralize("price"));
    // rice comes back unchanged while price, which ends in the same letters, gains an s.
    Assert.assertEquals("rice", Inflector.pluralize("rice"));
    Assert.assertEquals("move", Inflector.singularize("moves"));
  }
}
