/*
 * Pairs one target table name with a list of relation id strings; equals, hashCode and toString
 * use exactly these two fields.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "目标表和关系")
public class TargetTableRelationDto {


  @ApiModelProperty(value = "目标表")
  private String target_table;


  /**
   * Compared in order, so a reordered or duplicated id list makes two otherwise equal objects
   * unequal.
   */
  @ApiModelProperty(value = "关系id数组")
  private List<String> relation_ids;

  public String getTarget_table() {
    return this.target_table;
  }

  public List<String> getRelation_ids() {
    return this.relation_ids;
  }

  public void setTarget_table(final String target_table) {
    this.target_table = target_table;
  }

  /**
   * Stores the given list itself, so changing that list later changes this object's hash and
   * equality.
   */
  public void setRelation_ids(final List<String> relation_ids) {
    this.relation_ids = relation_ids;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TargetTableRelationDto)) {
      return false;
    }
    final TargetTableRelationDto other = (TargetTableRelationDto) o;
    // The reversed canEqual call lets a subclass refuse equality with this class from both sides.
    if (!other.canEqual(this)) {
      return false;
    }
    final Object this$target_table = this.getTarget_table();
    final Object other$target_table = other.getTarget_table();
    if (this$target_table == null ? other$target_table != null
        : !this$target_table.equals(other$target_table)) {
      return false;
    }
    final Object this$relation_ids = this.getRelation_ids();
    final Object other$relation_ids = other.getRelation_ids();
    if (this$relation_ids == null ? other$relation_ids != null
        : !this$relation_ids.equals(other$relation_ids)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof TargetTableRelationDto;
  }

  @Override
  public int hashCode() {
    // With both fields null the hash is 1 * 59 + 43 = 102, then 102 * 59 + 43 = 6061.
    final int PRIME = 59;
    int result = 1;
    final Object $target_table = this.getTarget_table();
    result = result * PRIME + ($target_table == null ? 43 : $target_table.hashCode());
    final Object $relation_ids = this.getRelation_ids();
    result = result * PRIME + ($relation_ids == null ? 43 : $relation_ids.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Null fields appear as null in the string.
    return "TargetTableRelationDto(target_table=" + this.getTarget_table() + ", relation_ids="
        + this.getRelation_ids() + ")";
  }

}
