package com.drarenor.chatbi.beans.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A user's (or the shared) uploaded report file; its sheets are UserReportsEntity rows.
 */
@Data
@TableName("scrumbi_user_report_relation")
public class UserReportRelationEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String userId;

    private String tenantId;

    /**
     * 通用报表的文件地址
     */
    private String fileUrl;

    /**
     * ReportTypeEnum code: 1 通用报表, 2 用户自上传报表
     */
    private Integer reportType;

    /**
     * "1" while a report is being uploaded, "0" otherwise
     */
    private String lockStatus;

    private Date lockTime;
}
