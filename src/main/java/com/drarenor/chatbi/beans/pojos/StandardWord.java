/*
 * Describes a standard word for the API: its synonym list, standard name, the English and Chinese
 * names of the field it maps to, and a word type, with Swagger annotations that supply examples.
 * Every accessor, equals, hashCode and toString is written out explicitly, and Lombok generates
 * nothing for members that already exist. Equality and hashing cover all five fields through the
 * getters.
 */
package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 标准词
 */
@Data
@ApiModel(value = "StandardWord类", description = "标准词")
public class StandardWord {

    /**
     * 同义词集合
     */
    @ApiModelProperty(value = "同义词集合", example = "[\"笔记\",\"笔记型\"]")
    private List<String> synonyms;
    /**
     * 标准名称
     */
    @ApiModelProperty(value = "标准名称", example = "笔记型计算")
    private String standard_name;
    /**
     * 字段英文名
     */
    @ApiModelProperty(value = "字段英文名", example = "ITEMNAME")
    private String field_name_en;
    /**
     * 字段中文名
     */
    @ApiModelProperty(value = "字段中文名", example = "品名")
    private String field_name;
    /**
     * 字段类型
     */
    @ApiModelProperty(value = "字段类型", example = "类型")
    private String word_type;

    /**
     * Returns the stored list itself, so callers that change it change this object too.
     */
    public List<String> getSynonyms() {
        return synonyms;
    }

    public String getStandard_name() {
        return standard_name;
    }

    public String getField_name_en() {
        return field_name_en;
    }

    public String getField_name() {
        return field_name;
    }

    public String getWord_type() {
        return word_type;
    }

    /**
     * Keeps the caller's list by reference; changing that list later alters equals and hashCode,
     * which breaks lookups if this object is already a key in a hash-based collection.
     */
    public void setSynonyms(final List<String> synonyms) {
        this.synonyms = synonyms;
    }

    public void setStandard_name(final String standard_name) {
        this.standard_name = standard_name;
    }

    public void setField_name_en(final String field_name_en) {
        this.field_name_en = field_name_en;
    }

    public void setField_name(final String field_name) {
        this.field_name = field_name;
    }

    public void setWord_type(final String word_type) {
        this.word_type = word_type;
    }

    /**
     * Each field is compared null-safely, so two nulls match; synonyms use List equality, which
     * depends on order, so ["笔记","笔记型"] and ["笔记型","笔记"] are not equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof StandardWord)) return false;
        final StandardWord other = (StandardWord) o;
        // Letting the other object veto the comparison keeps equals symmetric if a subclass
        // overrides canEqual.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$synonyms = this.getSynonyms();
        final java.lang.Object other$synonyms = other.getSynonyms();
        if (this$synonyms == null ? other$synonyms != null : !this$synonyms.equals(other$synonyms)) return false;
        final java.lang.Object this$standard_name = this.getStandard_name();
        final java.lang.Object other$standard_name = other.getStandard_name();
        if (this$standard_name == null ? other$standard_name != null : !this$standard_name.equals(other$standard_name))
            return false;
        final java.lang.Object this$field_name_en = this.getField_name_en();
        final java.lang.Object other$field_name_en = other.getField_name_en();
        if (this$field_name_en == null ? other$field_name_en != null : !this$field_name_en.equals(other$field_name_en))
            return false;
        final java.lang.Object this$field_name = this.getField_name();
        final java.lang.Object other$field_name = other.getField_name();
        if (this$field_name == null ? other$field_name != null : !this$field_name.equals(other$field_name))
            return false;
        final java.lang.Object this$word_type = this.getWord_type();
        final java.lang.Object other$word_type = other.getWord_type();
        if (this$word_type == null ? other$word_type != null : !this$word_type.equals(other$word_type)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof StandardWord;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in turn, multiplies by 59 and adds the field's hash or
        // 43 for null. With all five fields null this gives 102, 6061, 357642, 21100921 and
        // finally 1244954382; larger values wrap around in int arithmetic.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $synonyms = this.getSynonyms();
        result = result * PRIME + ($synonyms == null ? 43 : $synonyms.hashCode());
        final java.lang.Object $standard_name = this.getStandard_name();
        result = result * PRIME + ($standard_name == null ? 43 : $standard_name.hashCode());
        final java.lang.Object $field_name_en = this.getField_name_en();
        result = result * PRIME + ($field_name_en == null ? 43 : $field_name_en.hashCode());
        final java.lang.Object $field_name = this.getField_name();
        result = result * PRIME + ($field_name == null ? 43 : $field_name.hashCode());
        final java.lang.Object $word_type = this.getWord_type();
        result = result * PRIME + ($word_type == null ? 43 : $word_type.hashCode());
        return result;
    }

    /**
     * Builds the text from the getters, so the synonyms appear in the list's own format and null
     * fields print as null.
     */
    public java.lang.String toString() {
        return "StandardWord(synonyms=" + this.getSynonyms() + ", standard_name=" + this.getStandard_name() + ", field_name_en=" + this.getField_name_en() + ", field_name=" + this.getField_name() + ", word_type=" + this.getWord_type() + ")";
    }
}
