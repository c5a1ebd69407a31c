/*
 * Has exactly the fields of FluctuateRequest. Because callSuper is false, Lombok's equals and
 * hashCode compare no inherited fields.
 */
package com.drarenor.chatbi.beans.pojos.dataAttribution;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("归因入参")
@Data
@EqualsAndHashCode(callSuper = false)
public class DataAttributionRequest extends FluctuateRequest{

}
