/*
 * Describes one source table and the target tables linked to it, each a TargetTableRelationDto
 * with its own id list, plus an optional application code and version. The accessors pass
 * references through unchanged. Equals, hashCode and toString each cover all four fields in
 * declaration order.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "计算后的关系")
public class TableRelationsDto {

  /**
   * The snake_case name carries into the accessor names getSource_table and setSource_table.
   */
  @ApiModelProperty(value = "源表")
  private String source_table;

  @ApiModelProperty(value = "参与关联的表名数组")
  private List<TargetTableRelationDto> relations;

  @ApiModelProperty(value = "应用id 非必穿")
  private String applicationCode;

  @ApiModelProperty(value = "版本 非必穿")
  private String version;


  public String getSource_table() {
    return this.source_table;
  }

  public List<TargetTableRelationDto> getRelations() {
    return this.relations;
  }

  public String getApplicationCode() {
    return this.applicationCode;
  }

  public String getVersion() {
    return this.version;
  }

  public void setSource_table(final String source_table) {
    this.source_table = source_table;
  }

  /**
   * Stores the caller's list itself, so later edits to that list change this object's equality and
   * hash.
   */
  public void setRelations(final List<TargetTableRelationDto> relations) {
    this.relations = relations;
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
    if (!(o instanceof TableRelationsDto)) {
      return false;
    }
    final TableRelationsDto other = (TableRelationsDto) o;
    // The reversed call lets a subclass that overrides canEqual refuse equality, keeping
    // a.equals(b) and b.equals(a) in agreement.
    if (!other.canEqual(this)) {
      return false;
    }
    final Object this$source_table = this.getSource_table();
    final Object other$source_table = other.getSource_table();
    if (this$source_table == null ? other$source_table != null
        : !this$source_table.equals(other$source_table)) {
      return false;
    }
    final Object this$relations = this.getRelations();
    final Object other$relations = other.getRelations();
    // Lists compare element by element in order, so the same targets in a different order make the
    // objects unequal.
    if (this$relations == null ? other$relations != null
        : !this$relations.equals(other$relations)) {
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
    return other instanceof TableRelationsDto;
  }

  @Override
  public int hashCode() {
    // With all fields null the hash runs 1 → 102 → 6061 → 357642 → 21100921. A non-null field adds
    // its own hash in place of 43.
    final int PRIME = 59;
    int result = 1;
    final Object $source_table = this.getSource_table();
    result = result * PRIME + ($source_table == null ? 43 : $source_table.hashCode());
    final Object $relations = this.getRelations();
    result = result * PRIME + ($relations == null ? 43 : $relations.hashCode());
    final Object $applicationCode = this.getApplicationCode();
    result = result * PRIME + ($applicationCode == null ? 43 : $applicationCode.hashCode());
    final Object $version = this.getVersion();
    result = result * PRIME + ($version == null ? 43 : $version.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Null fields print as the word null rather than failing.
    return "TableRelationsDto(source_table=" + this.getSource_table() + ", relations="
        + this.getRelations() + ", applicationCode=" + this.getApplicationCode() + ", version="
        + this.getVersion() + ")";
  }

}
