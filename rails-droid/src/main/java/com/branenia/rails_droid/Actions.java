package com.branenia.rails_droid;

/**
 * The Rails controller actions a request can stand for.
 */
public enum Actions {
  INDEX, CREATE, UPDATE, EDIT, DESTROY
}
