/*
 * Holds a font level and an int active value, without any methods.
 */
package com.branetra.news.model;

public class Font {

  /**
   * Font level
   */
  int level;

  int active;
}
