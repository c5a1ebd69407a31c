/*
 * Lombok data bean grouping template, datasource, scene and dimension records as untyped fastjson
 * JSONObject lists, alongside the application code, name and version.
 */
package com.drarenor.chatbi.beans.pojos;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.util.List;

@Data
public class KMData {
    private List<JSONObject> template;
    private List<JSONObject> datasource;
    private List<JSONObject> scenes;
    private List<JSONObject> dimensions;

    private String applicationCode;
    private String applicationName;
    private String version;
}
