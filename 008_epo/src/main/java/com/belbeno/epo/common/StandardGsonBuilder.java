/*
 * Keeps one lazily created shared GsonBuilder. getGsonInstance builds a new Gson from it on each
 * call, so settings added through getInstance apply to every later Gson.
 */
package com.belbeno.epo.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class StandardGsonBuilder {

  private static GsonBuilder INSTANCE;

  public static Gson getGsonInstance() {
    return getInstance().create();
  }

  public static GsonBuilder getInstance() {
    if(null == INSTANCE) {
      INSTANCE = new GsonBuilder();
    }
    return INSTANCE;
  }

  private StandardGsonBuilder() { }
}
