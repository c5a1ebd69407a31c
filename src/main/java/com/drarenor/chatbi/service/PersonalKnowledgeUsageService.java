/*
 * Forwards a usage-count update for one knowledge id to the mapper and returns the mapper's
 * Integer result unchanged.
 */
package com.drarenor.chatbi.service;

import com.drarenor.chatbi.mapper.mysql.readAndWrite.PersonalKnowledgeUsageMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PersonalKnowledgeUsageService {

    private static final Logger log = LoggerFactory.getLogger(PersonalKnowledgeUsageService.class);

    @Autowired
    private PersonalKnowledgeUsageMapper personalKnowledgeUsageMapper;

    public Integer updateUsageCount(String kgId) {
         return personalKnowledgeUsageMapper.updateUsageCount(kgId);
    }
}
