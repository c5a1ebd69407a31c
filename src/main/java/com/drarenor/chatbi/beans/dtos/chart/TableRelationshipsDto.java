/*
 * Describes one relationship: an id, the table names it joins, a relation type, a list of
 * TableRelationshipsOnDto join conditions, and an optional application code and version. Setters
 * store references as given and getters return them, with no checks on list contents or on the
 * type value. Equality and hashing use all six fields but start with relationType, while toString
 * lists id first. That ordering affects only which comparison fails first and how the hash is
 * mixed.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "关系")
public class TableRelationshipsDto {

  @ApiModelProperty(value = "关系唯一标识符")
  private String id;


  @ApiModelProperty(value = "参与关联的表名数组")
  private List<String> tables;


  /**
   * Held as a boxed Integer, so it may be null. The annotation lists 1 for no extra condition and
   * 2 for conditional, but no code here enforces either value.
   */
  @ApiModelProperty(value = "关系类型：1-无附加条件，2-有条件")
  private Integer relationType;


  /**
   * Per the annotation, two tables may be joined on several fields, so this list can hold more
   * than one entry.
   */
  @ApiModelProperty(value = "关联条件定义数组，2个表之间允许设计多个关联字段")
  private List<TableRelationshipsOnDto> on;


  @ApiModelProperty(value = "应用id 非必穿")
  private String applicationCode;


  @ApiModelProperty(value = "版本 非必穿")
  private String version;


  public String getId() {
    return this.id;
  }

  public List<String> getTables() {
    return this.tables;
  }

  public Integer getRelationType() {
    return this.relationType;
  }

  public List<TableRelationshipsOnDto> getOn() {
    return this.on;
  }

  public String getApplicationCode() {
    return this.applicationCode;
  }

  public String getVersion() {
    return this.version;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public void setTables(final List<String> tables) {
    this.tables = tables;
  }

  public void setRelationType(final Integer relationType) {
    this.relationType = relationType;
  }

  public void setOn(final List<TableRelationshipsOnDto> on) {
    this.on = on;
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
    if (!(o instanceof TableRelationshipsDto)) {
      return false;
    }
    final TableRelationshipsDto other = (TableRelationshipsDto) o;
    if (!other.canEqual(this)) {
      return false;
    }
    final Object this$relationType = this.getRelationType();
    final Object other$relationType = other.getRelationType();
    // Integer values compare with equals, not ==, so two separately boxed equal numbers still
    // match.
    if (this$relationType == null ? other$relationType != null
        : !this$relationType.equals(other$relationType)) {
      return false;
    }
    final Object this$id = this.getId();
    final Object other$id = other.getId();
    if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
      return false;
    }
    final Object this$tables = this.getTables();
    final Object other$tables = other.getTables();
    // Table names compare in list order, so ["a","b"] and ["b","a"] make the relationships
    // unequal.
    if (this$tables == null ? other$tables != null : !this$tables.equals(other$tables)) {
      return false;
    }
    final Object this$on = this.getOn();
    final Object other$on = other.getOn();
    if (this$on == null ? other$on != null : !this$on.equals(other$on)) {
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
    return other instanceof TableRelationshipsDto;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 59 and adds a field's hash, or 43 for null. For an all-null instance
    // the value is 21100921 after four fields and 1244954382 after five. The sixth step passes the
    // int range and wraps silently, which hashing tolerates.
    final int PRIME = 59;
    int result = 1;
    final Object $relationType = this.getRelationType();
    result = result * PRIME + ($relationType == null ? 43 : $relationType.hashCode());
    final Object $id = this.getId();
    result = result * PRIME + ($id == null ? 43 : $id.hashCode());
    final Object $tables = this.getTables();
    result = result * PRIME + ($tables == null ? 43 : $tables.hashCode());
    final Object $on = this.getOn();
    result = result * PRIME + ($on == null ? 43 : $on.hashCode());
    final Object $applicationCode = this.getApplicationCode();
    result = result * PRIME + ($applicationCode == null ? 43 : $applicationCode.hashCode());
    final Object $version = this.getVersion();
    result = result * PRIME + ($version == null ? 43 : $version.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "TableRelationshipsDto(id=" + this.getId() + ", tables=" + this.getTables()
        + ", relationType=" + this.getRelationType() + ", on=" + this.getOn()
        + ", applicationCode=" + this.getApplicationCode() + ", version=" + this.getVersion() + ")";
  }

}
