/*
 * Data types of model fields, keyed by a numeric string code, with the type name stored as desc.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum ModelDataTypeEnum {
    MODEL_DATA_TYPE_ENUM_0("0","string"),
    MODEL_DATA_TYPE_ENUM_1("1","date"),
    MODEL_DATA_TYPE_ENUM_2("2","int"),
    MODEL_DATA_TYPE_ENUM_3("3","double"),
    MODEL_DATA_TYPE_ENUM_4("4","boolean"),
    ;

    private String code;
    private String desc;

    /**
     * Calls equals on each constant's own code, so a null or unknown input returns null without
     * throwing; "2" gives MODEL_DATA_TYPE_ENUM_2, whose desc is "int".
     */
    public static ModelDataTypeEnum getModelDataTypeEnumCode(String code) {
        for (ModelDataTypeEnum modelDataTypeEnum : values()) {
            if (modelDataTypeEnum.getCode().equals(code)) {
                return modelDataTypeEnum;
            }
        }
        return null;
    }

    ModelDataTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
