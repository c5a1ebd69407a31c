/*
 * A word with its part-of-speech code and name; toString joins them with full-width commas.
 */
package com.drarenor.chatbi.reasoning.token.dataCell;

import lombok.Data;

@Data
public class Word {

  /**
   * 词
   */
  private String word;
  /**
   * 词性编码
   */
  private String pos;
  /**
   * 词性
   */
  private String posName;

  @Override
  public String toString() {
    return word + "，" + "词性：" + pos + "，" + posName;
  }
}
