/*
 * A word with a JSON payload. Equality and hash use only the word, so two entities with the same
 * word but different JSON are equal.
 */
package com.drarenor.chatbi.reasoning.token.dataCell;

import cn.hutool.json.JSONObject;

import com.google.common.base.Objects;

import lombok.Data;

@Data
public class WordEntity {

	private String word;

	private JSONObject wordJsonObject;

	public boolean equals(Object obj) {
		if(obj == null || getClass() != obj.getClass()){
			return false;
		}
		try{
			// A null word throws here, and the exception is reported as not equal.
			return this.word.equals(((WordEntity) obj).getWord());
		}catch (Exception e){
			return false;
		}
	}

	public int hashCode() {
		return Objects.hashCode(word);
	}


	@Override
	public String toString() {
		return "词：" + word;
	}

}
