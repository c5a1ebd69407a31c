/*
 * Loads every CSV under the classpath csv folder at startup into an in-memory map. Each file
 * becomes one tab, named after the file without its extension. Files are read fully into memory,
 * stripped of a UTF-8 byte-order mark, and decoded as UTF-8 when the bytes are valid UTF-8,
 * otherwise as GB18030. Each data row is mapped through alternative header names into a PromptNode
 * that carries its row position. Callers read the tabs through unmodifiable views, and a missing
 * tab comes back as an empty list.
 */
package com.drarenor.chatbi.reasoning.prompt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
public class PromptCsvCache {

    private static final Logger log = LoggerFactory.getLogger(PromptCsvCache.class);
    /**
     * "classpath*:" scans every classpath root, so CSVs from several jars are all found.
     */
    private static final String CSV_LOCATION = "classpath*:/csv/*.csv";
    /**
     * The first record is taken as the header and not returned as data; blank lines are skipped
     * and cells are trimmed of surrounding spaces.
     */
    private static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT.builder()
            .setHeader()
            .setSkipHeaderRecord(true)
            .setIgnoreEmptyLines(true)
            .setIgnoreSurroundingSpaces(true)
            .build();
    private static final Charset FALLBACK_CHARSET = Charset.forName("GB18030");

    private static final String[] HEADERS_PROMPT_CONTENT = new String[]{"提示词内容", "\ufeff提示词内容", "content"};
    private static final String[] HEADERS_MODULE = new String[]{"模块", "module"};
    private static final String[] HEADERS_TAG = new String[]{"标签", "tags", "tag"};
    private static final String[] HEADERS_VERSION = new String[]{"版本", "version"};
    private static final String[] HEADERS_DYNAMIC = new String[]{"可否动态加载", "isDyn", "dynamic", "isDynamic"};

    private final PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
    /**
     * Keyed by tab name. Each value is wrapped unmodifiable when it is stored.
     */
    private final Map<String, List<PromptNode>> promptsByTab = new ConcurrentHashMap<>();

    @PostConstruct
    public void loadPromptCsvs() {
        // Clearing first means a repeated call rebuilds the map from scratch, not on top of old
        // data.
        promptsByTab.clear();
        Resource[] resources;
        try {
            resources = resourcePatternResolver.getResources(CSV_LOCATION);
        } catch (IOException e) {
            log.error("Failed to scan prompt csv directory", e);
            return;
        }
        if (resources.length == 0) {
            log.warn("No prompt csv files found under {}", CSV_LOCATION);
            return;
        }

        // Two files whose names reduce to the same tab name overwrite each other, and the last one
        // scanned wins.
        for (Resource resource : resources) {
            String tabName = resolveTabName(resource);
            List<PromptNode> rows = parseCsv(resource);
            // A file with no usable rows gets no entry, so lookups for its tab return the empty
            // default.
            if (!rows.isEmpty()) {
                promptsByTab.put(tabName, Collections.unmodifiableList(rows));
                log.info("Loaded {} prompt rows from tab {}", rows.size(), tabName);
            } else {
                log.warn("Prompt csv {} does not contain any valid rows", resource.getFilename());
            }
        }
    }

    public Map<String, List<PromptNode>> getAllPromptTabs() {
        return Collections.unmodifiableMap(promptsByTab);
    }

    public List<PromptNode> getPromptRowsByTab(String tabName) {
        return promptsByTab.getOrDefault(tabName, Collections.emptyList());
    }

    private List<PromptNode> parseCsv(Resource resource) {
        List<PromptNode> rows = new ArrayList<>();
        try (Reader reader = createBomAwareReader(resource);
             CSVParser parser = CSV_FORMAT.parse(reader)) {
            // The position starts at 1 and is counted before conversion, so a row skipped as
            // all-blank still uses up a number. For rows A, blank and B, the positions are 1 and
            // 3.
            int order = 1;
            for (CSVRecord record : parser) {
                PromptNode row = convert(record, order++);
                if (row != null) {
                    rows.add(row);
                }
            }
        } catch (IOException e) {
            log.error("Failed to load prompt csv {}", resource.getDescription(), e);
        }
        return rows;
    }

    private PromptNode convert(CSVRecord record, int order) {

        String promptContent = fetchColumn(record, HEADERS_PROMPT_CONTENT);
        String module = fetchColumn(record, HEADERS_MODULE);
        String tagValue = fetchColumn(record, HEADERS_TAG);
        String version = fetchColumn(record, HEADERS_VERSION);
        String dynamicFlag = fetchColumn(record, HEADERS_DYNAMIC);


        // A row whose known columns are all blank or absent is treated as no row at all.
        if (StringUtils.isAllBlank(promptContent, module, tagValue, version, dynamicFlag)) {
            return null;
        }

        return new PromptNode(order,
                defaultTrim(module),
                defaultTrim(promptContent),
                defaultTrim(dynamicFlag),
                parseTags(tagValue),
                defaultTrim(version));
    }


    /**
     * Returns the value of the first alias the record actually has, or null when the file has none
     * of them.
     */
    private String fetchColumn(CSVRecord record, String... headers) {
        for (String header : headers) {
            if (StringUtils.isNotBlank(header)) {
                if (record.isSet(header)) {
                    String value = record.get(header);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns an absent column into an empty string, so PromptNode fields are never null for text
     * values.
     */
    private String defaultTrim(String value) {
        return value == null ? "" : value.trim();
    }

    private Reader createBomAwareReader(Resource resource) throws IOException {
        byte[] data = toByteArray(resource.getInputStream());
        // Skips the 3-byte UTF-8 byte-order mark, so it never reaches the header parser.
        int offset = hasUtf8Bom(data) ? 3 : 0;
        Charset charset = detectCharset(data, offset);
        // The reader wraps the in-memory bytes, so the resource stream is already closed at this
        // point.
        return new InputStreamReader(new ByteArrayInputStream(data, offset, data.length - offset), charset);
    }

    /**
     * Strict decoding of the whole body is the test: a single malformed or unmappable sequence
     * switches the charset to GB18030.
     */
    private Charset detectCharset(byte[] data, int offset) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            decoder.decode(ByteBuffer.wrap(data, offset, data.length - offset));
            return StandardCharsets.UTF_8;
        } catch (CharacterCodingException e) {
            return FALLBACK_CHARSET;
        }
    }

    private boolean hasUtf8Bom(byte[] data) {
        return data.length >= 3
                && (data[0] & 0xFF) == 0xEF
                && (data[1] & 0xFF) == 0xBB
                && (data[2] & 0xFF) == 0xBF;
    }

    /**
     * Reads the whole stream into memory and closes it, which lets the same bytes be used for both
     * charset detection and parsing.
     */
    private byte[] toByteArray(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        }
    }

    private String resolveTabName(Resource resource) {
        String filename = resource.getFilename();
        // A resource without a file name gets a name built from its hash code, so it still
        // receives a distinct key.
        if (StringUtils.isBlank(filename)) {
            return "csv-tab-" + resource.hashCode();
        }
        int dotIndex = filename.lastIndexOf('.');
        // "rules.csv" becomes "rules". A name whose only dot is its first character, such as
        // ".csv", is kept unchanged because dotIndex is 0.
        return dotIndex > 0 ? filename.substring(0, dotIndex) : filename;
    }

    private Set<String> parseTags(String tagValue) {
        // Splits on both ASCII and full-width commas. For example, "a，b, ,c" gives {a, b, c}, and
        // a null value gives an empty set.
        String[] rawParts = StringUtils.split(tagValue, ",，");
        Set<String> tags = new HashSet<>();
        if (rawParts != null) {
            for (String part : rawParts) {
                String trimmed = StringUtils.trim(part);
                if (StringUtils.isNotEmpty(trimmed)) {
                    tags.add(trimmed);
                }
            }
        }
        // Returns the shared immutable empty set when there are no tags, and an unmodifiable view
        // of the parsed tags otherwise.
        return tags.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(tags);
    }
}
