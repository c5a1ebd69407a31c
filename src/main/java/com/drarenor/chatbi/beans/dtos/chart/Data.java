/*
 * Wraps a list of DataInfo entries; the hand-written accessors take the place of the ones Lombok
 * would generate.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import java.util.List;

@lombok.Data
public class Data {
    private List<DataInfo> dataInfo;
    public List<DataInfo> getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(List<DataInfo> dataInfo) {
        this.dataInfo = dataInfo;
    }

}
