/*
 * Product editions, standard and flagship, keyed by the codes V1 and V2.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum ProductVersionEnum {
    STANDARD_EDITION("V1", "标准版"),
    FLAGSHIP_VERSION("V2", "旗舰版"),;

    private final String code;
    private final String desc;

    /**
     * Calls equals on this constant's code, so a null argument returns false; matching is
     * case-sensitive, so "v1" does not match STANDARD_EDITION.
     */
    public boolean is(String code) {
        return this.code.equals(code);
    }
    public boolean in(String... codes) {
        for (String code: codes) {
            if (this.code.equals(code)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Unlike the instance methods, this one calls equals on the argument, so a null code throws
     * NullPointerException; listing no constants returns false.
     */
    public static boolean in(String code, ProductVersionEnum... productVersionEnums) {
        for (ProductVersionEnum productVersionEnum: productVersionEnums) {
            if (code.equals(productVersionEnum.code)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Returns null for an unknown code and throws NullPointerException for a null one.
     */
    public static ProductVersionEnum of(String code) {
        for (ProductVersionEnum productVersionEnum: values()) {
            if (code.equals(productVersionEnum.code)) {
                return productVersionEnum;
            }
        }
        return null;
    }

    ProductVersionEnum(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
