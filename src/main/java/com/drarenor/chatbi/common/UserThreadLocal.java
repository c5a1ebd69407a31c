/*
 * Keeps the current user in a ThreadLocal so that each thread sees only the value it set; get
 * returns null until setUser is called, and a pooled thread keeps the value until remove is
 * called.
 */
package com.drarenor.chatbi.common;

import com.drarenor.chatbi.beans.SysUserInfo;

/**
 * 存放用户信息，避免资源竞争
 */
public class UserThreadLocal {

    private UserThreadLocal() {
    }

    private static final ThreadLocal<SysUserInfo> LOCAL = new ThreadLocal<> ();

    /**
     * 设置登录用户
     *
     * @param user 用户
     */
    public static void setUser(SysUserInfo user) {

        LOCAL.set(user);
    }

    /**
     * 获取当前登录用户
     */
    public static SysUserInfo get() {
        return LOCAL.get();
    }

    /**
     * 移除
     */
    public static void remove() {
        LOCAL.remove();
    }
}
