/*
 * Turns the company array from EocServiceInvoker.corpCompany into a lookup map in either
 * direction, and fetches the array again on each call.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.EocServiceInvoker;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description eoc 接口封装
 */
@Service
public class EocService {

    private static final Logger log = LoggerFactory.getLogger(EocService.class);

    @Autowired
    private EocServiceInvoker eocServiceInvoker;

    public HashMap<String, String> corpCompany(String token) {
        JSONArray jsonArray = eocServiceInvoker.corpCompany(token);
        HashMap<String, String> map = new HashMap<>();
        // Each element is cast to a JSON object and mapped from name to id, so [{name: A, id: 1}]
        // gives {A=1}; a repeated name keeps the last id seen.
        jsonArray.stream().forEach(j -> map.put(((JSONObject) j).getString("name"), ((JSONObject) j).getString("id")));
        return map;
    }

    public HashMap<String, String> getCompanyNameById(String token) {
        JSONArray jsonArray = eocServiceInvoker.corpCompany(token);
        HashMap<String, String> map = new HashMap<>();
        // Builds the reverse mapping, id to name, so a repeated id keeps the last name seen.
        jsonArray.stream().forEach(j -> map.put(((JSONObject) j).getString("id"), ((JSONObject) j).getString("name")));
        return map;
    }
}
