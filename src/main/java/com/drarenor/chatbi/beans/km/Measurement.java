package com.drarenor.chatbi.beans.km;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

import java.util.Objects;

/**
 * The measure part of an NL2SQL result, shaped like its filter, sort and limit siblings
 * ({name, technique, condition}).
 */
@Data
public class Measurement {

    private String name = "measure";

    private String technique = "group";

    private Condition condition;

    /**
     * True when the measure has at least one statistic.
     */
    public boolean notEmpty() {
        return Objects.nonNull(condition) && CollectionUtils.isNotEmpty(condition.getStatistics());
    }
}
