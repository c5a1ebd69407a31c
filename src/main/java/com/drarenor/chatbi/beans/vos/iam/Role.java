/*
 * IAM role bean holding a numeric sid, a string id, a name and a tenant id, with Lombok accessors.
 */
package com.drarenor.chatbi.beans.vos.iam;

import lombok.Data;

/**
 * IAM 用户权限信息
 */
@Data
public class Role {

    private Long sid;

    private String id;

    private String name;

    private String tenantId;
}
