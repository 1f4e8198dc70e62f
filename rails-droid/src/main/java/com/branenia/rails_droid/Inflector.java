/*
 * Turns words between Rails naming forms through static calls only. camelize and underscore
 * rewrite separators and capitals. pluralize and singularize both go through inflect, which checks
 * the uncountable list, then the irregular pairs (read one way or the other by column index), then
 * an ordered rule table, and stops at the first hit.
 */
package com.branenia.rails_droid;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rails style word transforms: camel case, snake case, plurals and singulars of English nouns.
 */
public final class Inflector {

  /** Words with no plural, alone or after a non-letter ("blue_fish"). */
  private static final List<String> UNCOUNTABLES = Arrays.asList("equipment", "information",
      "rice", "money", "species", "series", "fish", "sheep", "news");

  /** Pairs of singular and plural, matched at the end of a word. */
  private static final String[][] IRREGULARS = {{"person", "people"}, {"man", "men"},
      {"child", "children"}, {"move", "moves"}};

  /** Pattern and replacement pairs, the first matching pattern wins. */
  private static final String[][] PLURALS = {{"(quiz)$", "$1zes"}, {"^(ox)$", "$1en"},
      {"^(m|l)ouse$", "$1ice"}, {"(matr|vert|ind)(ix|ex)$", "$1ices"},
      {"(x|ch|ss|sh)$", "$1es"}, {"([^aeiouy]|qu)y$", "$1ies"}, {"(hive)$", "$1s"},
      {"([^f])fe$", "$1ves"}, {"([lr])f$", "$1ves"}, {"sis$", "ses"}, {"([ti])um$", "$1a"},
      {"(buffal|tomat)o$", "$1oes"}, {"(bu)s$", "$1ses"}, {"(alias|status)$", "$1es"},
      {"(octop|vir)us$", "$1i"}, {"(ax|test)is$", "$1es"}, {"s$", "s"}, {"$", "s"}};

  /**
   * Order matters here too: "(ss)$" comes before the closing "s$" rule, so "class" stays "class".
   * A word that matches nothing, such as "foot", comes back unchanged.
   */
  private static final String[][] SINGULARS = {{"(quiz)zes$", "$1"}, {"(matr)ices$", "$1ix"},
      {"(vert|ind)ices$", "$1ex"}, {"^(ox)en", "$1"}, {"(alias|status)es$", "$1"},
      {"(octop|vir)i$", "$1us"}, {"(cris|ax|test)es$", "$1is"}, {"(shoe)s$", "$1"},
      {"(o)es$", "$1"}, {"(bus)es$", "$1"}, {"^(m|l)ice$", "$1ouse"},
      {"(x|ch|ss|sh)es$", "$1"}, {"(m)ovies$", "$1ovie"}, {"(s)eries$", "$1eries"},
      {"([^aeiouy]|qu)ies$", "$1y"}, {"([lr])ves$", "$1f"}, {"(tive)s$", "$1"},
      {"(hive)s$", "$1"}, {"([^f])ves$", "$1fe"}, {"(^analy)ses$", "$1sis"},
      {"([ti])a$", "$1um"}, {"(ss)$", "$1"}, {"s$", ""}};

  /**
   * Only the static calls are used, so no instance is ever made.
   */
  private Inflector() {
  }

  public static String camelize(String word) {
    // Defaults to an upper case first letter.
    return camelize(word, true);
  }

  /**
   * "cow_hide" becomes "CowHide", or "cowHide" when the first letter stays lower case.
   */
  public static String camelize(String word, boolean upperFirst) {
    StringBuilder result = new StringBuilder();
    boolean upperNext = upperFirst;
    // Separators are dropped and only raise the next letter; other letters keep their case, so
    // "cow_HIDE" gives "CowHIDE".
    for (char c : word.toCharArray()) {
      if (c == '_' || c == '-') {
        upperNext = true;
      } else if (result.length() == 0 && !upperFirst) {
        // With upperFirst false, the first kept character is forced to lower case even after
        // leading separators, so "_cow_hide" gives "cowHide".
        result.append(Character.toLowerCase(c));
        upperNext = false;
      } else {
        result.append(upperNext ? Character.toUpperCase(c) : c);
        upperNext = false;
      }
    }
    return result.toString();
  }

  /**
   * "HTMLTidyGenerator" becomes "html_tidy_generator".
   */
  public static String underscore(String word) {
    // The first pass splits an acronym run from a following capitalised word ("HTMLTidy" to
    // "HTML_Tidy"). The second splits a lower case letter or digit from the next capital
    // ("TidyGenerator" to "Tidy_Generator"). Then hyphens become underscores and everything is
    // lower cased.
    return word.replaceAll("([A-Z\\d]+)([A-Z][a-z])", "$1_$2")
        .replaceAll("([a-z\\d])([A-Z])", "$1_$2").replace('-', '_').toLowerCase(Locale.ENGLISH);
  }

  public static String pluralize(String word) {
    // PLURALS ends with a catch-all "$" rule, so any word not uncountable or irregular gets a
    // result; a word already ending in "s" keeps it as is.
    return inflect(word, PLURALS, 0, 1);
  }

  public static String singularize(String word) {
    return inflect(word, SINGULARS, 1, 0);
  }

  private static String inflect(String word, String[][] rules, int from, int to) {
    String lower = word.toLowerCase(Locale.ENGLISH);
    for (String uncountable : UNCOUNTABLES) {
      int start = lower.length() - uncountable.length();
      // The endsWith test runs first, so a word shorter than the uncountable never reaches charAt
      // with a start below zero. "blue_fish" is left alone, but "selfish" does not count because a
      // letter comes before "fish".
      if (lower.endsWith(uncountable) && (start == 0 || !Character.isLetter(lower.charAt(start - 1)))) {
        return word;
      }
    }
    for (String[] irregular : IRREGULARS) {
      if (lower.endsWith(irregular[from])) {
        int start = word.length() - irregular[from].length();
        // Keeps the word's own first letter of the match and takes the rest from the pair, so
        // "Person" gives "People" and "woman" gives "women".
        return word.substring(0, start + 1) + irregular[to].substring(1);
      }
    }
    for (String[] rule : rules) {
      // Each call compiles the pattern and matches it ignoring case. The replacement keeps
      // captured groups as written and adds lower case letters, so "city" hits "([^aeiouy]|qu)y$"
      // and becomes "cities".
      Matcher matcher = Pattern.compile(rule[0], Pattern.CASE_INSENSITIVE).matcher(word);
      if (matcher.find()) {
        return matcher.replaceFirst(rule[1]);
      }
    }
    // Reached only when no rule matched, which for SINGULARS means a word that does not end in "s"
    // or in any listed form.
    return word;
  }
}
