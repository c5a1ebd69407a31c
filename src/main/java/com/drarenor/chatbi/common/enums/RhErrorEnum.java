/*
 * Maps a processing step name plus an error type to an error code string. Each step name appears
 * with the error types "1", "2" and "3". getErrorCode finds the code for a pair by scanning the
 * constants in declaration order.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum RhErrorEnum {
    MULTI_DIALOGUE_ERROR_ENUM_1("Multi_dialogue","1","P.SCRUMBI.901.0102"),
    MULTI_DIALOGUE_ERROR_ENUM_2("Multi_dialogue","2","P.SCRUMBI.901.0103"),
    MULTI_DIALOGUE_ERROR_ENUM_3("Multi_dialogue","3","P.SCRUMBI.504.0104"),
    METRIC_WITH_APP_ERROR_ENUM_1("Metric_with_app","1","P.SCRUMBI.901.0112"),
    METRIC_WITH_APP_ERROR_ENUM_2("Metric_with_app","2","P.SCRUMBI.901.0113"),
    METRIC_WITH_APP_ERROR_ENUM_3("Metric_with_app","3","P.SCRUMBI.504.0114"),
    QUERY_CLASSIFICATION_ERROR_ENUM_1("Query_Classification","1","P.SCRUMBI.901.0115"),
    QUERY_CLASSIFICATION_ERROR_ENUM_2("Query_Classification","2","P.SCRUMBI.901.0116"),
    QUERY_CLASSIFICATION_ERROR_ENUM_3("Query_Classification","3","P.SCRUMBI.504.0117"),
    NL2ELE_EASY_ERROR_ENUM_1("nl2ele_easy","1","P.SCRUMBI.901.0119"),
    NL2ELE_EASY_ERROR_ENUM_2("nl2ele_easy","2","P.SCRUMBI.901.0120"),
    NL2ELE_EASY_ERROR_ENUM_3("nl2ele_easy","3","P.SCRUMBI.504.0121"),
    NL2SQL_GENERAL_ERROR_ENUM_1("nl2sql_general","1","P.SCRUMBI.901.0119"),
    NL2SQL_GENERAL_ERROR_ENUM_2("nl2sql_general","2","P.SCRUMBI.901.0120"),
    NL2SQL_GENERAL_ERROR_ENUM_3("nl2sql_general","3","P.SCRUMBI.504.0121"),
    NL2SQL_NEST_ERROR_ENUM_1("nl2sql_nest","1","P.SCRUMBI.901.0119"),
    NL2SQL_NEST_ERROR_ENUM_2("nl2sql_nest","2","P.SCRUMBI.901.0120"),
    NL2SQL_NEST_ERROR_ENUM_3("nl2sql_nest","3","P.SCRUMBI.504.0121"),
    SORTANDLIMIT_ERROR_ENUM_1("SortAndLimit","1","P.SCRUMBI.901.0205"),
    SORTANDLIMIT_ERROR_ENUM_2("SortAndLimit","2","P.SCRUMBI.901.0206"),
    SORTANDLIMIT_ERROR_ENUM_3("SortAndLimit","3","P.SCRUMBI.504.0207"),
    DIMENSION_ERROR_ENUM_1("Dimension","1","P.SCRUMBI.901.0211"),
    DIMENSION_ERROR_ENUM_2("Dimension","2","P.SCRUMBI.901.0212"),
    DIMENSION_ERROR_ENUM_3("Dimension","3","P.SCRUMBI.504.0213"),
    FILTER_ERROR_ENUM_1("Filter","1","P.SCRUMBI.901.0208"),
    FILTER_ERROR_ENUM_2("Filter","2","P.SCRUMBI.901.0209"),
    FILTER_ERROR_ENUM_3("Filter","3","P.SCRUMBI.504.0210"),
    ANALYSISPLANNING_ERROR_ENUM_1("AnalysisPlanning","1","P.SCRUMBI.901.0214"),
    ANALYSISPLANNING_ERROR_ENUM_2("AnalysisPlanning","2","P.SCRUMBI.901.0215"),
    ANALYSISPLANNING_ERROR_ENUM_3("AnalysisPlanning","3","P.SCRUMBI.504.0216"),
    ;

    /**
     * Step name, held in a field separate from the enum's built-in name(), which returns the
     * constant's own name instead.
     */
    private String name;
    /**
     * Error type as a digit string from "1" to "3", matched as text.
     */
    private String errorType;
    /**
     * Not unique: the nl2ele_easy, nl2sql_general and nl2sql_nest groups share the same three
     * codes, so a code alone does not tell those steps apart.
     */
    private String errorCode;

    /**
     * Both parts must match exactly and case-sensitively, so ("Filter", "2") gives the code of
     * FILTER_ERROR_ENUM_2 while ("filter", "2") gives null. Null arguments return null rather than
     * throwing, because equals is called on the constant's own fields.
     */
    public static String getErrorCode(String name, String errorType) {
        for (RhErrorEnum rhErrorEnum : values()) {
            if (rhErrorEnum.getName().equals(name) && rhErrorEnum.getErrorType().equals(errorType)) {
                return rhErrorEnum.getErrorCode();
            }
        }

        return null;
    }

    RhErrorEnum(String name, String errorType, String errorCode) {
        this.name = name;
        this.errorType = errorType;
        this.errorCode = errorCode;
    }
}
