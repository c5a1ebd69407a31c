/*
 * Bundles a push of table relations: the TableRelationshipsDto list, the TableRelationsDto list
 * held in afterBFS, and the application code and version they belong to. Every getter hands back
 * the stored reference. Equals, hashCode and toString all use the four fields in the order
 * relations, afterBFS, applicationCode, version.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "关系推送请求")
public class TableRelationsPushDto {

  @ApiModelProperty(value = "关系")
  private List<TableRelationshipsDto> relations;

  /**
   * Kept separately from relations; nothing in this class checks that the two lists agree with
   * each other.
   */
  @ApiModelProperty(value = "计算后的关系")
  private List<TableRelationsDto> afterBFS;


  @ApiModelProperty(value = "应用id")
  private String applicationCode;


  @ApiModelProperty(value = "版本")
  private String version;


  public List<TableRelationshipsDto> getRelations() {
    return this.relations;
  }

  public List<TableRelationsDto> getAfterBFS() {
    return this.afterBFS;
  }

  public String getApplicationCode() {
    return this.applicationCode;
  }

  public String getVersion() {
    return this.version;
  }

  public void setRelations(final List<TableRelationshipsDto> relations) {
    this.relations = relations;
  }

  /**
   * The list is kept by reference, not copied, so if a caller mutates it afterwards this object's
   * hash changes.
   */
  public void setAfterBFS(final List<TableRelationsDto> afterBFS) {
    this.afterBFS = afterBFS;
  }

  public void setApplicationCode(final String applicationCode) {
    this.applicationCode = applicationCode;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TableRelationsPushDto)) {
      return false;
    }
    final TableRelationsPushDto other = (TableRelationsPushDto) o;
    // Calling canEqual on the other side lets a subclass that narrows canEqual stay unequal to
    // this class in both directions.
    if (!other.canEqual(this)) {
      return false;
    }
    final Object this$relations = this.getRelations();
    final Object other$relations = other.getRelations();
    if (this$relations == null ? other$relations != null
        : !this$relations.equals(other$relations)) {
      return false;
    }
    final Object this$afterBFS = this.getAfterBFS();
    final Object other$afterBFS = other.getAfterBFS();
    // Null on both sides counts as a match; otherwise List.equals compares sizes and then elements
    // pairwise in order.
    if (this$afterBFS == null ? other$afterBFS != null
        : !this$afterBFS.equals(other$afterBFS)) {
      return false;
    }
    final Object this$applicationCode = this.getApplicationCode();
    final Object other$applicationCode = other.getApplicationCode();
    if (this$applicationCode == null ? other$applicationCode != null
        : !this$applicationCode.equals(other$applicationCode)) {
      return false;
    }
    final Object this$version = this.getVersion();
    final Object other$version = other.getVersion();
    if (this$version == null ? other$version != null : !this$version.equals(other$version)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof TableRelationsPushDto;
  }

  @Override
  public int hashCode() {
    // For an all-null instance: 1 * 59 + 43 = 102, then 6061, then 357642, and finally 21100921
    // after the version field.
    final int PRIME = 59;
    int result = 1;
    final Object $relations = this.getRelations();
    result = result * PRIME + ($relations == null ? 43 : $relations.hashCode());
    final Object $afterBFS = this.getAfterBFS();
    result = result * PRIME + ($afterBFS == null ? 43 : $afterBFS.hashCode());
    final Object $applicationCode = this.getApplicationCode();
    result = result * PRIME + ($applicationCode == null ? 43 : $applicationCode.hashCode());
    final Object $version = this.getVersion();
    result = result * PRIME + ($version == null ? 43 : $version.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // The nested lists print through their own toString.
    return "TableRelationsPushDto(relations=" + this.getRelations() + ", afterBFS="
        + this.getAfterBFS() + ", applicationCode=" + this.getApplicationCode() + ", version="
        + this.getVersion() + ")";
  }

}
