/*
 * Scenes for a verification flow (register, change password, unfreeze login, custom captcha), each
 * with a lowercase value and a description read through plain getters; no lookup by value exists
 * here.
 */
package com.drarenor.chatbi.common.enums;

public enum EmcScene {
    REGISTER("register","注册"),
    CHANGEPASSWORD("changepassword","修改密码"),
    UNFREEZELOGIN("unfreezelogin","解冻账号"),
    CUSTOMCAPTCHA("customcaptcha","自定义验证码"),;

    private String value;
    private String description;
    EmcScene(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
