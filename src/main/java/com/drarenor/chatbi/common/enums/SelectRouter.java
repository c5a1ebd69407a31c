/*
 * Maps the numeric routing codes "1" to "11" onto routing constants, each with a lowercase
 * description, and resolves a code back to its constant through of.
 */
package com.drarenor.chatbi.common.enums;

public enum SelectRouter {


      /** 1:维度路由*/
      ONLY_METRIC("1", "only_metric"),
    /** 2:标签路由*/
    ONLY_TARGET("2", "only_target"),
      /** 3:维度、标签路由*/
      ONE_METRIC_AND_TARGET("3", "one_metric_and_target"),
      /** 4:待识别指标包含识别结果*/
      METRIC_CONTAIN_TARGET("4", "metric_contain_target"),
      /** 5:识别结果包含待识别指标*/
      TARGET_CONTAIN_METRIC("5", "target_contain_metric"),
      /** 6:待识别维度与标签无关*/
      TARGET_METRIC_UNRELATED("6", "target_metric_unrelated"),
      /** 7:维度、标签路由，待识别维度与标签无关*/
      ONE_METRIC_AND_TARGET_UNLOCATION("7", "one_metric_and_target_unlocation"),
      /** 8:同维度走gpt识别*/
      GPT_SEARCH_METRIC("8", "gpt_search"),
      /** 9:特殊字段门路*/
      SPECIAL_STRATEGY("9", "specialStrategy"),
     /** 10:互相包含**/
    METRIC_TARGET_MUTUAL_CONTAIN("10", "metric_target_mutual_contain"),
     /** 11:仅数据集**/
    ONLY_DATASET("11", "only_dataset");


    /**
     * Scans values() and compares the argument with each code, so of("10") returns
     * METRIC_TARGET_MUTUAL_CONTAIN and an unknown code such as "12" returns null. A null argument
     * throws NullPointerException because equals is called on it.
     */
    public static SelectRouter of(String code) {
        for (SelectRouter selectRouter : SelectRouter.values()) {
            if (code.equals(selectRouter.getCode())) {
                return selectRouter;
            }
        }
        return null;
    }

    private final String code;
    private final String desc;

    SelectRouter(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * The description does not always follow the constant name: for GPT_SEARCH_METRIC it is
     * gpt_search and for SPECIAL_STRATEGY it is specialStrategy.
     */
    public String getDesc() {
        return this.desc;
    }
}
