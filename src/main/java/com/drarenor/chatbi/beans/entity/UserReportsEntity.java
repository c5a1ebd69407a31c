package com.drarenor.chatbi.beans.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * One sheet of an uploaded report and the table its data was loaded into.
 */
@Data
@TableName("scrumbi_user_reports")
public class UserReportsEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * UserReportRelationEntity id
     */
    private Integer relationId;

    private String tableName;

    private String sheetIndex;

    private String sheetName;
}
