package com.drarenor.chatbi.beans;

import lombok.Data;

/**
 * 当前登录用户信息，由UserThreadLocal按线程保存
 */
@Data
public class SysUserInfo {

    /**
     * 用户在鼎捷云(TBB)的访问令牌
     */
    private String tbbToken;
}
