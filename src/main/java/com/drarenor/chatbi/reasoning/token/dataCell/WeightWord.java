/*
 * Pairs a word with a numeric weight; toString gives "word:weight", e.g. "sales:0.5".
 */
package com.drarenor.chatbi.reasoning.token.dataCell;

import lombok.Data;

@Data
public class WeightWord {

  private String word;

  private double weight;

  @Override
  public String toString() {
    return word + ":" + weight;
  }
}
