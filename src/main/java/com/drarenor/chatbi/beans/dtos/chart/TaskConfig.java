/*
 * Maps task roles to their own Column objects through plain getters and setters: id, parent id,
 * text, start and end dates, duration, progress, open flag and type. Every field starts as a new
 * Column, so a getter returns a non-null object unless a setter was given null. Unlike the classes
 * alongside it, it carries no serialized-name annotations.
 */
package com.drarenor.chatbi.beans.dtos.chart;

public class TaskConfig {

    public Column getId() {
        return id;
    }

    public void setId(Column id) {
        this.id = id;
    }

    public Column getParentId() {
        return parentId;
    }

    public void setParentId(Column parentId) {
        this.parentId = parentId;
    }

    public Column getText() {
        return text;
    }

    public void setText(Column text) {
        this.text = text;
    }

    public Column getStartDate() {
        return startDate;
    }

    public void setStartDate(Column startDate) {
        this.startDate = startDate;
    }

    public Column getDuration() {
        return duration;
    }

    public void setDuration(Column duration) {
        this.duration = duration;
    }

    public Column getEndDate() {
        return endDate;
    }

    public void setEndDate(Column endDate) {
        this.endDate = endDate;
    }

    public Column getProgress() {
        return progress;
    }

    public void setProgress(Column progress) {
        this.progress = progress;
    }

    public Column getOpen() {
        return open;
    }

    public void setOpen(Column open) {
        this.open = open;
    }

    public Column getType() {
        return type;
    }

    public void setType(Column type) {
        this.type = type;
    }

    /**
     * The fields are declared below the accessors. Java resolves them regardless of position, and
     * the initialisers still run at construction, before any getter can be called.
     */
    private Column id = new Column();
    /// <summary> 父标识</summary>
    private Column parentId = new Column();

    /// <summary> 名称</summary>
    private Column text = new Column();

    /// <summary> 开始时间</summary>
    private Column startDate = new Column();

    /// <summary> 间隔</summary>
    private Column duration = new Column();

    /// <summary> 结束时间</summary>
    private Column endDate = new Column();

    /// <summary> 进度</summary>
    private Column progress = new Column();

    /// <summary> 折叠标识</summary>
    private Column open = new Column();
    ///<summary>类型</summary>
    private Column type = new Column();


}
