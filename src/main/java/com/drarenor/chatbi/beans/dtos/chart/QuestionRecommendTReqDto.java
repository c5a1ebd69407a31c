/*
 * Carries the input for question recommendation: a dataset's name and description, its field
 * schema entries and a list of recommendation question strings. The getters and setters store and
 * return references unchanged. Equals, hashCode and toString all work over the same four fields in
 * the same order, so two instances with equal field values compare equal and hash alike.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "推荐问句入参")
public class QuestionRecommendTReqDto {

  @ApiModelProperty(value = "数据集名称")
  private String datasetName;

  @ApiModelProperty(value = "数据集描述")
  private String description;

  @ApiModelProperty(value = "字段")
  private List<QuestionRecommendFieldSchemaDto> fieldSchema;

  @ApiModelProperty(value = "推荐问句")
  private List<String> recommendationQuestions;

  public String getDatasetName() {
    return this.datasetName;
  }

  public String getDescription() {
    return this.description;
  }

  public List<QuestionRecommendFieldSchemaDto> getFieldSchema() {
    return this.fieldSchema;
  }

  public List<String> getRecommendationQuestions() {
    return this.recommendationQuestions;
  }

  public void setDatasetName(final String datasetName) {
    this.datasetName = datasetName;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  /**
   * The list is stored by reference, so later changes to the caller's list show up here and change
   * the results of equals and hashCode. Don't mutate it while the object sits in a hash-based
   * collection.
   */
  public void setFieldSchema(final List<QuestionRecommendFieldSchemaDto> fieldSchema) {
    this.fieldSchema = fieldSchema;
  }

  public void setRecommendationQuestions(final List<String> recommendationQuestions) {
    this.recommendationQuestions = recommendationQuestions;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof QuestionRecommendTReqDto)) {
      return false;
    }
    final QuestionRecommendTReqDto other = (QuestionRecommendTReqDto)o;
    // Asking the other object's canEqual keeps equality symmetric: if a subclass overrides
    // canEqual to demand its own type, a plain instance is rejected from either side.
    if (!other.canEqual(this)) {
      return false;
    }
    final Object this$datasetName = this.getDatasetName();
    final Object other$datasetName = other.getDatasetName();
    // Two nulls count as equal, and a null on one side only makes the objects unequal. Non-null
    // values use their own equals, which for the lists compares elements in order.
    if (this$datasetName == null ? other$datasetName != null
        : !this$datasetName.equals(other$datasetName)) {
      return false;
    }
    final Object this$description = this.getDescription();
    final Object other$description = other.getDescription();
    if (this$description == null ? other$description != null
        : !this$description.equals(other$description)) {
      return false;
    }
    final Object this$fieldSchema = this.getFieldSchema();
    final Object other$fieldSchema = other.getFieldSchema();
    if (this$fieldSchema == null ? other$fieldSchema != null
        : !this$fieldSchema.equals(other$fieldSchema)) {
      return false;
    }
    final Object this$recommendationQuestions = this.getRecommendationQuestions();
    final Object other$recommendationQuestions = other.getRecommendationQuestions();
    if (this$recommendationQuestions == null ? other$recommendationQuestions != null
        : !this$recommendationQuestions.equals(other$recommendationQuestions)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof QuestionRecommendTReqDto;
  }

  @Override
  public int hashCode() {
    // Each field is folded in as result * 59 plus its hash, with 43 used for a null field. With
    // all four fields null the result runs 1 → 102 → 6061 → 357642 → 21100921.
    final int PRIME = 59;
    int result = 1;
    final Object $datasetName = this.getDatasetName();
    result = result * PRIME + ($datasetName == null ? 43 : $datasetName.hashCode());
    final Object $description = this.getDescription();
    result = result * PRIME + ($description == null ? 43 : $description.hashCode());
    final Object $fieldSchema = this.getFieldSchema();
    result = result * PRIME + ($fieldSchema == null ? 43 : $fieldSchema.hashCode());
    final Object $recommendationQuestions = this.getRecommendationQuestions();
    result = result * PRIME
        + ($recommendationQuestions == null ? 43 : $recommendationQuestions.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "QuestionRecommendTReqDto(datasetName=" + this.getDatasetName() + ", description="
        + this.getDescription() + ", fieldSchema=" + this.getFieldSchema()
        + ", recommendationQuestions=" + this.getRecommendationQuestions() + ")";
  }

}
