/*
 * IAM tenant bean holding a numeric sid, a string id and a name.
 */
package com.drarenor.chatbi.beans.vos.iam;

import lombok.Data;

/**
 * IAM 租户
 */
@Data
public class TenantVo {

    private Long sid;

    private String id;

    private String name;
}
