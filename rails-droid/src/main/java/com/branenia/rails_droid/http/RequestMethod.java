/*
 * The four HTTP verbs that router adapters map actions onto.
 */
package com.branenia.rails_droid.http;

public enum RequestMethod {
  GET, POST, PUT, DELETE
}
