package com.drarenor.chatbi.beans.dtos.chart;

import lombok.Data;

/**
 * Dataset name and description in each language, as sent to the AI platform.
 */
@Data
public class DatasetLang {
    private LangDto name;
    private LangDto desc;
}
