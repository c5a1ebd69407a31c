/*
 * Picks at most nine sentences from a map of sentence lists, either one random entry per list or
 * the leading entries of each list, with duplicates removed in both cases.
 */
package com.drarenor.chatbi.config;

import com.drarenor.chatbi.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class LeadCorrectSentences {

    /**
     * Takes one element at a random index from each non-empty list using CommonUtil.randomS, then
     * dedups and cuts to nine, following the iteration order of the map's values.
     */
    public static List<String> achieveRandomSens(Map<String, List<String>> hasLeadSens) {
        List<String> collect = hasLeadSens.values()
                .stream()
                .filter(CollectionUtils::isNotEmpty)
                .map(its -> {
                    try {
                        return its.get(CommonUtil.randomS.get().nextInt(its.size()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed pick yields null; distinct keeps one such null, so the result
                        // can contain a null entry.
                        return null;
                    }
                }).distinct().collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(collect)) {
            if (collect.size() > 9) {
                // For example, 12 non-empty lists give up to 12 picks, and after dedup only
                // positions 0 to 8 are kept.
                collect = collect.subList(0, 9);
            }
        }
        return collect;
    }

    public static List<String> achieveRandomSensAlike(Map<String, List<String>> hasLeadSens) {
        List<String> result = new ArrayList<>();
        hasLeadSens.values()
                .stream()
                .filter(CollectionUtils::isNotEmpty)
                .forEach(its -> {
                    try {
                        // A list of 15 adds items 0 to 8 and a list of 4 adds all four; the merged
                        // list is then deduped and cut to nine again, so lists that come later in
                        // the map may add nothing.
                        if (its.size() >= 9) {
                            result.addAll(its.subList(0, 9));
                        } else {
                            result.addAll(its.subList(0, its.size()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

        List<String> collect = result.stream().distinct().collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(collect)) {
            if (collect.size() > 9) {
                collect = collect.subList(0, 9);
            }
        }
        return collect;
    }
}
