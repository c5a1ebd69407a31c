/*
 * Fetches an Excel file as bytes over HTTP and turns one sheet into a JSON object of header names
 * and row values. getReportByUrl first calls getColumnAndLineCounts, a read pass that finds the
 * first non-empty row (the header), the header's column count and the end of the data before a run
 * of five empty rows. Those bounds configure CustomAnalysisEventListener for a second read that
 * collects rows, copies merged-cell values across their regions and drops blank columns.
 * getReportByUrl then drops columns with empty headers and all-null rows before returning datas,
 * columns, sheetIndex and sheetName.
 */
package com.drarenor.chatbi.common;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.enums.CellExtraTypeEnum;
import com.alibaba.excel.enums.RowTypeEnum;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.BussinessException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class DmcServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(DmcServiceInvoker.class);

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Returns the response body of a GET to url, or null when the body is null or when any
     * exception is thrown; the exception is logged, not propagated.
     */
    public byte[] getSheet(String url) {
        try {
            ResponseEntity<byte[]> responseEntity = restTemplate.exchange(url, HttpMethod.GET, null,
                    byte[].class);
            byte[] bytes = responseEntity.getBody();
            if (null != bytes) {
                return bytes;
            }
            return null;
        } catch (Exception e) {
            log.error("查询文件中心sheet失败：{} ", e);
        }
        return null;
    }

    public JSONObject getReportByUrl(byte[] excelBytes, ReadSheet sheet) throws BussinessException {
        // The first read supplies the limits for the second; it throws BussinessException itself
        // if that read fails.
        Map<String, Integer> columnAndLineCounts = getColumnAndLineCounts(excelBytes, sheet.getSheetNo());
        // 获取行数 计算读取数据量
        int maxRows = columnAndLineCounts.get("rowCount");
        // 获取列数 计算读取数据量
        int maxCols = columnAndLineCounts.get("columnCount");
        // headIndex is the sheet row of the header, used later to map merged-region row numbers
        // onto positions in datas.
        int headIndex = columnAndLineCounts.get("headIndex");


        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");

        // 解析excel 获得结果集
        try {
            JSONArray datas = new JSONArray();
            JSONArray columns = new JSONArray();

            InputStream inputStream = new ByteArrayInputStream(excelBytes);
            ExcelReader build = null;
            try {
                // headRowNumber(0) makes EasyExcel hand every row to invoke, so the listener picks
                // the header itself; extraRead(MERGE) makes it deliver merged regions to extra().
                build = EasyExcel.read(inputStream, new CustomAnalysisEventListener(datas, columns, headIndex, maxRows, maxCols)).headRowNumber(0)
                        .extraRead(CellExtraTypeEnum.MERGE).build();
                build.read(sheet);
            } catch (Exception e) {
                // A parse failure is only logged, so whatever rows were collected before it are
                // still filtered and returned below.
                log.error("excel解析失败", e);
            } finally {
                inputStream.close();
                if (!Objects.isNull(build)) {
                    build.finish();
                }
            }
            JSONArray finalDatas = new JSONArray();
            JSONArray finalColumns = new JSONArray();

            // 去除空列 空行
            for(int i=0;i<columns.size();i++){
                if (!Objects.isNull(columns.get(i)) && StringUtils.isNotEmpty(columns.get(i).toString())){
                    finalColumns.add(columns.get(i));
                }
            }
            for (Object data : datas) {
                JSONArray everyLineData = (JSONArray) data;
                JSONArray finalEveryLineData = new JSONArray();
                Boolean isAllDataNull=true;
                // Row values are taken at the same kept header positions, so each row stays
                // aligned with finalColumns. With columns ["A", "", "B"], the row [null, "x",
                // null] becomes [null, null] and is dropped, since "x" sat under an empty header.
                for(int i=0;i<columns.size();i++) {
                    if (!Objects.isNull(columns.get(i)) && StringUtils.isNotEmpty(columns.get(i).toString())) {
                         // Only null counts as missing here, so a row of empty strings is still
                         // kept.
                         if (everyLineData.get(i)!=null){
                             isAllDataNull=false;
                         }
                        finalEveryLineData.add(everyLineData.get(i));
                    }
                }
                if (!isAllDataNull){
                    finalDatas.add(finalEveryLineData);
                }

            }
            JSONObject res = new JSONObject();
            res.put("datas", finalDatas);
            res.put("columns", finalColumns);
            res.put("sheetIndex", sheet.getSheetNo());
            res.put("sheetName", sheet.getSheetName());
            return res;
        } catch (Exception e) {
            log.error("查询文件中心excel失败：{} ", e);
            throw new BussinessException("数据不合规");
        }
    }

    /**
     * Collects the header into columns and data rows into datas, which are the caller's arrays and
     * are filled in place.
     */
    static class CustomAnalysisEventListener extends AnalysisEventListener<LinkedHashMap<Integer, String>> {
        private final JSONArray datas;
        private final JSONArray columns;
        private final int headIndex;
        private final int maxRows;
        private final int maxCols;
        /**
         * The first row that passes volidate becomes the header; everything after it is data.
         */
        boolean isFirstRow = true;
        /**
         * Header width; every data row is padded or cut to this many entries.
         */
        int expectedColumnCount = 0;
        /**
         * Counts accepted rows, header included; compared against maxRows in volidate.
         */
        private int rowIndex = 0;
        /**
         * Merged regions are buffered because they are applied only after all rows have been read.
         */
        private final List<CellExtra> mergeCells = new ArrayList<>();


        public CustomAnalysisEventListener(JSONArray datas, JSONArray columns, int headIndex, int maxRows, int maxCols) {
            this.datas = datas;
            this.columns = columns;
            this.headIndex = headIndex;
            this.maxRows = maxRows;
            this.maxCols = maxCols;
        }

        @Override
        public void invoke(LinkedHashMap<Integer, String> rowData, AnalysisContext context) {
            final String sheetName = context.readSheetHolder().getSheetName();
            //设置不忽略空行
            context.readWorkbookHolder().setIgnoreEmptyRow(false);
            LinkedHashMap<Integer, String> limitedData = new LinkedHashMap<>();

            // 校验行列数是否超过指定的最大行列数
            if (volidate(rowData, limitedData)) return;



            if (isFirstRow) {
                limitedData.values().forEach(columns::add);
                expectedColumnCount = limitedData.size(); // 确定表头行的列数
                isFirstRow = false;
            } else {
                JSONArray rowArray = new JSONArray();
                boolean isEmptyRow = true;

                // Missing keys become null, e.g. a 3-column header with row {0:"a", 2:"c"} yields
                // ["a", null, "c"]; cells beyond the header width are not kept.
                for (int i = 0; i < expectedColumnCount; i++) { // 使用表头行的列数来填充数据
                    String value = limitedData.getOrDefault(i, null); // 默认值为 null
                    rowArray.add(value);
                    if (value != null && !value.isEmpty()) {
                        isEmptyRow = false;
                    }
                }
                datas.add(rowArray);
            }

            rowIndex++;
        }

        /**
         * Copies entries in the map's iteration order, stopping after maxCols of them. The header
         * row is never rejected; once rowIndex reaches maxRows every later row returns true,
         * because rejected rows do not advance rowIndex.
         */
        private boolean volidate(LinkedHashMap<Integer, String> rowData, LinkedHashMap<Integer, String> limitedData) {
            // 检查当前行列数是否超过最大允许的列数
            int colIndex = 0;
            for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
                if (colIndex >= maxCols) break; // 超过最大列数，停止读取
                limitedData.put(entry.getKey(), entry.getValue());
                colIndex++;
            }

            // 校验行数是否超过指定的最大行数
            if (!isFirstRow && rowIndex >= maxRows) return true; // 跳过超过最大行数的行

            // 校验是否为空行
            boolean wholeEmptyRow = rowData.isEmpty() || rowData.values().stream()
                    .allMatch(value -> value == null || value.trim().isEmpty());
            return false;
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
            // Merged regions are filled before empty columns are judged, so a column that only
            // gets values from a merge is kept.
            processExtra();
            // 检查并移除完全为空的列
            for (int col = expectedColumnCount - 1; col >= 0; col--) {
                boolean isEmptyColumn = true;
                for (int row = 0; row < datas.size(); row++) {
                    JSONArray rowArray = datas.getJSONArray(row);
                    if (col < rowArray.size() && rowArray.get(col) != null && !rowArray.getString(col).isEmpty()) {
                        isEmptyColumn = false;
                        break;
                    }
                }
                volidateFirstLine(col, isEmptyColumn);
            }



        }

        /**
         * Removes a column from the header and from every row, but only when all its data cells
         * are empty and its header cell is blank.
         */
        private void volidateFirstLine(int col, boolean isEmptyColumn) {
            if (isEmptyColumn && StringUtils.isBlank(columns.getString(col))) { // 判断第一行是否为空
                columns.remove(col); // 移除表头中的列
                for (int row = 0; row < datas.size(); row++) {
                    JSONArray rowArray = datas.getJSONArray(row);
                    if (col < rowArray.size()) {
                        rowArray.remove(col); // 移除数据行中的列
                    }
                }
            }
        }

        private void processExtra() {
            // 处理合并单元格
            for (CellExtra mergeCell : mergeCells) {
                // Sheet row numbers are shifted past the header to datas positions, e.g. with
                // headIndex 2 a merge over sheet rows 5–7 maps to datas rows 2–4.
                int firstRowIndex = mergeCell.getFirstRowIndex()-headIndex-1;
                int lastRowIndex = mergeCell.getLastRowIndex()-headIndex-1;
                int firstColumnIndex = mergeCell.getFirstColumnIndex();
                int lastColumnIndex = mergeCell.getLastColumnIndex();


                // A negative index means the region starts at or above the header, so it is
                // skipped rather than filled.
                if (firstColumnIndex < 0 || lastColumnIndex < 0 || firstRowIndex < 0 || lastRowIndex < 0){
                    continue;
                }
                // Clamps the region to the rows and header width actually collected; a region left
                // fully outside is skipped.
                lastRowIndex = Math.min(lastRowIndex, datas.size() - 1);
                lastColumnIndex = Math.min(lastColumnIndex, expectedColumnCount - 1);
                if (firstRowIndex > lastRowIndex || firstColumnIndex > lastColumnIndex) {
                    continue;
                }

                // The top-left value, possibly null, is copied into every other cell of the
                // region.
                String value = datas.getJSONArray(firstRowIndex)
                        .getString(firstColumnIndex);



                // 填充合并区域的单元格
                for (int rowIndexTemp = firstRowIndex; rowIndexTemp <= lastRowIndex; rowIndexTemp++) {
                    for (int columnIndex = firstColumnIndex; columnIndex <= lastColumnIndex; columnIndex++) {
                        // 跳过合并区域左上角的单元格，因为它已经包含了值
                        if (rowIndexTemp == firstRowIndex && columnIndex == firstColumnIndex) {
                            continue;
                        }
                        datas.getJSONArray(rowIndexTemp).set(columnIndex,value);
                    }
                }
            }
        }

        @Override
        public void extra(CellExtra extra, AnalysisContext context) {

            // Only merge extras are kept; other extra types are ignored.
            if (extra.getType() == CellExtraTypeEnum.MERGE) {
                mergeCells.add(extra);

            }
        }


        @Override
        public boolean hasNext(AnalysisContext context) {
            // An empty row ends the read: the listener finalizes itself and returns false so no
            // more rows are delivered.
            if (RowTypeEnum.EMPTY.equals(context.readRowHolder().getRowType())) {
                doAfterAllAnalysed(context);
                return false;
            }
            return super.hasNext(context);
        }

    }

    /**
     * Returns a map with "rowCount", "columnCount" and "headIndex" for the given sheet; any read
     * failure becomes BussinessException.
     */
    public Map<String, Integer> getColumnAndLineCounts(byte[] excelBytes, int sheetIndex) throws BussinessException {
        // Thresholds: five consecutive empty cells end the header, five consecutive empty rows end
        // the data.
        int maxEmptyColumns = 5;
        int maxEmptyRows = 5;
        Map<String, Integer> map = new HashMap<>();
        // 解析Excel文件的行和列数
        try (InputStream inputStream = new ByteArrayInputStream(excelBytes)) {
            EasyExcel.read(inputStream, new AnalysisEventListener<LinkedHashMap<Integer, String>>() {
                int columnCount = 0;
                int rowCount = 0;
                int headIndex = 0;
                int currentRowIndex=0;
                int emptyRowCount = 0;
                int firstNonEmptyRowIndex=-1;
                boolean shouldStop = false;

                @Override
                public void invoke(LinkedHashMap<Integer, String> data, AnalysisContext context) {
                    // Sheet row index, counted from zero and including leading empty rows.
                    currentRowIndex = context.readRowHolder().getRowIndex();

                    // Until a non-empty row is seen, rows are only inspected; the first non-empty
                    // one sets the header index and column count and is not counted as data.
                    if (firstNonEmptyRowIndex<0){
                        boolean isEmptyRow = true;
                        for (int i = 0; i < data.size(); i++) {
                            String value = data.getOrDefault(i, null);
                            if (value != null && !value.isEmpty()) {
                                isEmptyRow = false;
                                break;
                            }
                        }
                        if (!isEmptyRow){
                            firstNonEmptyRowIndex=currentRowIndex;
                            columnCount = getColumnCount(data,maxEmptyColumns);
                            headIndex=currentRowIndex;
                        }
                        return;
                    }


                    boolean isEmptyRow = true;
                    for (String cellValue : data.values()) {
                        if (cellValue != null && !cellValue.isEmpty()) {
                            isEmptyRow = false;
                            break;
                        }
                    }

                    if (!isEmptyRow) {
                        // rowCount is an absolute sheet position, not a count of data rows, e.g.
                        // header at row 2 with the last data on row 9 gives 10.
                        rowCount=currentRowIndex+1;
                        emptyRowCount = 0;
                    } else {
                        emptyRowCount++;
                        // After five empty rows in a row the read is stopped through hasNext; a
                        // non-empty row resets the run.
                        if (emptyRowCount >= maxEmptyRows) {
                            shouldStop = true;


                        }
                    }

                }

                // Fills the result map that getReportByUrl reads; until it runs the map has no
                // entries.
                public void doAfterAllAnalysed(AnalysisContext context) {
                    log.info("表头起始行: {}", headIndex);
                    log.info("行数: {}", rowCount);
                    log.info("列数: {}", columnCount);
                    map.put("rowCount", rowCount);
                    map.put("columnCount", columnCount);
                    map.put("headIndex", headIndex);
                }

                @Override
                public void extra(CellExtra extra, AnalysisContext context) {

                }

                @Override
                public boolean hasNext(AnalysisContext context) {
                    // Stops the read once shouldStop is set, finalizing first so the map is
                    // filled.
                    if (shouldStop) {
                        doAfterAllAnalysed(context);
                        return false;
                    }
                    return true;
                }

                // Returns the last non-empty key plus one, stopping at the fifth consecutive empty
                // cell, e.g. "a", "b" followed by five empty cells and then "c" gives 2.
                private int getColumnCount(LinkedHashMap<Integer, String> data,int maxEmptyColumns) {
                    int columnCount = 0;
                    int emptyColumnCount = 0;

                    for (Map.Entry<Integer, String> entry : data.entrySet()) {
                        if (entry.getValue() == null || entry.getValue().isEmpty()) {
                            emptyColumnCount++;
                            if (emptyColumnCount >= maxEmptyColumns) {
                                break; // 停止检查，视为读取结束
                            }
                        } else {
                            columnCount = entry.getKey() + 1;

                            emptyColumnCount = 0; // 重置空列计数
                        }
                    }
                    return columnCount;
                }
            }).headRowNumber(0).sheet(sheetIndex).doRead();


        } catch (Exception e) {
            log.error("解析行列数失败{}",e.getMessage());
            throw new BussinessException("解析行列数失败");
        }
        return map;
    }

    /**
     * Sheet-based variant: rowCount ends as the last non-empty row index plus one, returning early
     * when an empty row lies maxEmptyRows or more past it, e.g. rowCount 3 and an empty row 8
     * gives 8 − 3 = 5 and returns 3; rows that are null are passed over.
     */
    private int getRowCount(int maxEmptyRows, Sheet sheet, int rowCount) {
        for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);

            if (row != null) {
                boolean isEmptyRow = true;
                isEmptyRow = isEmptyRow(row, isEmptyRow);

                if (!isEmptyRow) {
                    rowCount = rowIndex + 1;
                } else {
                    if (rowIndex - rowCount >= maxEmptyRows) {
                        return rowCount;
                    }
                }
            }
        }
        return rowCount;
    }

    /**
     * Returns false as soon as any cell is not BLANK; otherwise returns the value passed in.
     */
    private boolean isEmptyRow(Row row, boolean isEmptyRow) {
        for (Cell cell : row) {
            if (cell.getCellType() != CellType.BLANK) {
                isEmptyRow = false;
                break;
            }
        }
        return isEmptyRow;
    }

    /**
     * Same gap rule as getRowCount applied to cells of one row: a null or BLANK cell at col stops
     * the scan once col minus the current count reaches maxEmptyColumns.
     */
    private int getColumnCount(int maxEmptyColumns, int columnCount, Row firstNonEmptyRow) {
        for (int col = 0; col < firstNonEmptyRow.getLastCellNum(); col++) {
            Cell cell = firstNonEmptyRow.getCell(col);
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                columnCount = col + 1;
            } else {
                if (col - columnCount >= maxEmptyColumns) {
                    break;
                }
            }
        }
        return columnCount;
    }

    /**
     * Returns the first row holding a non-BLANK cell, or the passed-in row if every row is blank.
     */
    private Row findFirstNonEmptyRow(Sheet sheet, Row firstNonEmptyRow) {
        // 查找第一个非空行
        for (Row row : sheet) {
            boolean isEmptyRow = true;
            for (Cell cell : row) {
                if (cell != null && cell.getCellType() != CellType.BLANK) {
                    cell.getRowIndex();
                    isEmptyRow = false;
                    break;
                }
            }
            if (!isEmptyRow) {
                firstNonEmptyRow = row;
                break;
            }
        }
        return firstNonEmptyRow;
    }


}
