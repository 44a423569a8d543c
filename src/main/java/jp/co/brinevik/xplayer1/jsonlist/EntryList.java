package jp.co.brinevik.xplayer1.jsonlist;

import java.util.ArrayList;

/**
 * Typed ArrayList base for the grouped lists. It adds no behavior.
 */
public abstract class EntryList<T> extends ArrayList<T> {
  }
