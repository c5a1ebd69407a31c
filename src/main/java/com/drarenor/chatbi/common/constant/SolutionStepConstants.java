/*
 * Gathers the string keys, operator codes, function names and join keywords used when building and
 * reading solution steps, plus a few lookup tables. The tables are filled once during class
 * initialization and handed out as unmodifiable views, and the private arrays behind the list
 * getters are never exposed directly. The class cannot be instantiated, so everything is reached
 * statically.
 */
package com.drarenor.chatbi.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SolutionStep相关的一些常量
 */
public class SolutionStepConstants {

    private SolutionStepConstants() {
        // Private constructor to prevent instantiation
    }

    public static final String CONST = "const";
    public static final String CONTENT = "content";
    public static final String SOURCE = "source";
    public static final String CONTENT_TYPE = "contentType";
    public static final String DATATYPE = "dataType";
    public static final String ALIAS = "alias";
    public static final String CALCULATE = "calculate";
    public static final String DATETIME = "datetime";
    public static final String FIELD = "field";

    public static final String GROUP_BY = "groupby";
    public static final String LOGIC = "logic";
    public static final String START_POS = "startPos";
    public static final String END_POS = "endPos";
    public static final String LIMIT = "limit";
    public static final String SORT = "sort";
    public static final String ORDER = "order";
    public static final String NUMBER = "number";
    public static final String DECIMAL = "decimal";
    public static final String DATAOBJECT = "dataObject";
    public static final String HAVING = "having";
    public static final String CHILDREN = "children";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String OPERATOR = "operator";
    public static final String STRING = "string";
    public static final String FILTER = "filter";

    public static final String METRIC = "metric";
    public static final String METRICDATASET = "metricDataset";
    public static final String DATASET = "dataset";
    /**
     * Groups the three dataset-kind values above; Arrays.asList gives a fixed-size list, so add
     * and remove throw.
     */
    public static final List<String> ALL_DATA_DATASET_TYPE = Arrays.asList(METRIC, METRICDATASET, DATASET);

    public static final String STEP = "step";

    public static final String DUAL = "dual";

    public static final String DATASET_TYPE = "datasetType";
    public static final String DATASETOBJECT = "datasetObject";
    public static final String ZH_CN = "zh_CN";
    public static final String ZH_TW = "zh_TW";

    public static final String LANGUAGE = "language";

    public static final String SELECT = "select";
    public static final String DISTINCT = "distinct";

    public static final String COMPUTELIST = "computeList";
    public static final String NEWFIELD = "newField";

    public static final String VALUETYPE = "valueType";

    public static final String PARAMS = "params";
    public static final String TITLE = "title";
    public static final String LOGICAL_AND = "and";

    public static final String LOGICAL_OR = "or";


    public static final String EMPTY_STRING = "";




    public static final String FIELDSCHEMA = "fieldSchema";


    public static final String CALFUCTION = "calFunction";
    public static final String DATEFORMAT = "dateFormat";
    /**
     * Differs from DATEFORMAT only by its capital D; FORMAT_START below is this value followed by
     * an opening parenthesis.
     */
    public static final String DATEFORMAT_FUN = "DateFormat";
    public static final String COUNT = "count";
    public static final String GROWTH_RATE = "GrowthRate";
    public static final String ALL_FIELDS = "*";
    public static final String NAME = "name";

    public static final String GRAIN = "grain";
    public static final String DATE = "date";
    public static final String RATE = "Rate";
    public static final String AMOUNT = "amount";
    public static final String QUANTITY = "Quantity";

    public static final String DAYS = "days";

    public static final String UNIT_PRICE = "unitPrice";

    public static final String ROW_NUMBER = "ROW_NUMBER";
    public static final String ROW_NUMBER_FUNCTION = "RowNumber";
    /**
     * Capitalized the same way as the entries of GROUP_BY_LIST, so Sum, Max and Min also appear
     * there.
     */
    public static final String SUM_FUNCTION = "Sum";
    public static final String MAX_FUNCTION = "Max";
    public static final String MIN_FUNCTION = "Min";
    public static final String LAG_FUNCTION = "Lag";
    public static final String FORMAT_START = "DateFormat(";

    public static final String CASE_WHEN = "CASE WHEN";

    /**
     * Lazy match from the literal 'DateFormat(' to the first closing parenthesis: in
     * 'DateFormat(a) + DateFormat(b)' it finds two matches, and in 'DateFormat(f(x))' the match
     * stops at 'DateFormat(f(x)'.
     */
    public static final String REPLACE_ITEM_REGEX = "DateFormat\\(.*?\\)";
    /**
     * Upper-case names reachable only through getcalFuctionTypeList; the public list below repeats
     * its first eight entries.
     */
    private static final String[] CALFUCTION_TYPE_LIST = {"GROWTHRATE","ADD", "ABS" ,"MINUS", "MULTIPLY", "DIVIDE","SUM", "AVERAGE",
                                                          "COUNT",  "MAX", "MIN", "STDDEV","ROWNUMBER", "DATEFORMAT","DATESERIES","LAG"};

    /**
     * Fixed-size public list whose lookups are case-sensitive, so 'SUM' is in it while 'Sum' is
     * not.
     */
    public static final List<String> NUMERAL_CALFUCTION_TYPE_LIST =
            Arrays.asList("GROWTHRATE", "ADD", "ABS", "MINUS",
                    "MULTIPLY", "DIVIDE", "SUM", "AVERAGE");
    private static final String[] GROUP_BY_LIST = {"Sum","Average","Min","Count","Max"};
    /**
     * Same strings as QUANTITY, AMOUNT and RATE, with their mixed capitalization.
     */
    private static final String[] BUSINESS_TYPE_LIST = {"Quantity","amount","Rate"};

    /**
     * Each call wraps a new unmodifiable view over the private array, so callers get
     * UnsupportedOperationException on writes and cannot alter the shared array.
     */
    public static List<String> getGroupByList() {
        return Collections.unmodifiableList(Arrays.asList(GROUP_BY_LIST));
    }

    public static List<String> getcalFuctionTypeList() {
        return Collections.unmodifiableList(Arrays.asList(CALFUCTION_TYPE_LIST));
    }

    public static List<String> getBusinessTypeList() {
        return Collections.unmodifiableList(Arrays.asList(BUSINESS_TYPE_LIST));
    }

    public static final String IS = "is";
    public static final String NOT_NULL = "not null";
    public static final String NULL = "null";
    public static final String IS_NOT_NULL = "is_not_null";
    public static final String IS_NULL = "is_null";

    public static final String MAIN_DIMENSION = "mainDimension";
    public static final String TIME_DIMENSION = "timeDimension";

    public static final String DISTINCT_PREFIX = "distinct ";

    public static final String L = "L";
    public static final String S = "S";
    public static final String W = "W";

    /**
     * As a regular expression '#' has no special meaning without the COMMENTS flag, so it matches
     * a literal hash.
     */
    public static final String WELL_NO_REGEX = "#";

    public static final String D = "D";
    public static final String G = "G";
    public static final String H = "H";
    public static final String O = "O";
    public static final String F = "F";
    public static final String C = "C";
    public static final String J = "J";
    public static final String T = "T";
    public static final String V = "V";

    public static final String JOIN = "join";

    public static final String METRIC_INFO = "metricInfo";
    public static final String METRIC_ID = "metricId";
    public static final String R = "R";

    public static final String E = "E";

    public static final String AS = "as";
    public static final String CASE_WHEN_LIST = "casewhenList";

    public static final String  UNION = "union";
    // 交叉连接时使用的恒真条件
    public static final String CROSS_JOIN_TAG = "1 eq 1";

    public static final String JOIN_TYPE = "joinType";

    public static final String ON = "on";

    public static final String FULL_JOIN = "FULL JOIN";
    public static final String LEFT_JOIN = "LEFT JOIN";
    public static final String CROSS_JOIN = "CROSS JOIN";
    public static final String RIGHT_JOIN = "RIGHT JOIN";
    public static final String INNER_JOIN = "INNER JOIN";
    /**
     * Filled by the static block further down; static initializers run in textual order and this
     * field's own initializer comes first, so the map exists when that block runs.
     */
    private static final Map<String,String> transGptJoinTypeMap = new HashMap<>();
    public static final String RIGHT_GPT_JOIN = "right";
    public static final String LEFT_GPT_JOIN = "left";
    public static final String INNER_GPT_JOIN = "inner";
    public static final String FULL_GPT_JOIN = "full";
    public static final String CROSS_GPT_JOIN = "cross";

    public static final String SHOW_TYPE = "showType";

    public static final String SHOW = "show";

    public static final String FORMULA = "formula";

    public static final String BETWEEN = "btw";
    public static final String OPERATOR_IN = "in";
    public static final String PERCENT_SIGN = "%";
    public static final String SINGLE_QUOTATION_MARK = "'";
    /**
     * These two join the quote and percent marks in opposite orders, so
     * SINGLE_QUOTATION_MARK_PERCENT + v + PERCENT_SINGLE_QUOTATION_MARK yields '%v%'.
     */
    public static final String SINGLE_QUOTATION_MARK_PERCENT = "'%";
    public static final String PERCENT_SINGLE_QUOTATION_MARK = "%'";

    public static final String PERCENT = "%";

    public static final String LIKE = "like";

    public static final String SUFFIX_COPY = "_COPY";
    public static final String EQUAL_SIGN = "=";
    public static final String LINE_SHOW_TYPE = "5";
    public static final String TABLE_SHOW_TYPE = "0";
    public static final String SORT_ASC = "asc";

    /**
     * Pattern letters follow the standard Java date formats: MM is month, mm is minutes, HH is the
     * 0-23 hour.
     */
    public static final String YMD_HMS_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String YMD_TIME_FORMAT = "yyyy-MM-dd";

    public static final String GREATER_THAN_EQUAL = "gte";
    public static final String LESS_THAN_EQUAL = "lte";

    public static final String ACTION_ID = "actionId";
    public static final String TYPE = "type";
    /**
     * Double-brace initialization builds an anonymous HashMap subclass, and the unmodifiable
     * wrapper makes put throw. Values reuse the DATETIME and NUMBER spellings: 'date' gives
     * 'datetime' and 'numeric' gives 'number'.
     */
    private static final Map<String, String> DATA_TYPE_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("date", "datetime");
        put("numeric", "number");
    }});

    //基础运算符
    public static final String NOT_IN = "not_in";
    private static final Map<String, String> opMap ;
    static {
        // Normalizes comparison operators to short codes; codes already in normalized form, such
        // as 'eq', map to themselves, so input in either form converts the same. Lookups are
        // exact: an operator not listed, such as '<>', gives null from get.
        opMap = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put(EQUAL_SIGN, "eq");
            put("eq", "eq");
            put("!=", "neq");
            put(">", "gt");
            put(">=", GREATER_THAN_EQUAL);
            put("<", "lt");
            put("<=", LESS_THAN_EQUAL);
            put(LIKE, "pm");
            put("fm", "fm");
            put("sm", "sm");
            put(NOT_IN, "nin");
        }});
    }
    private static final Map<String, String> dateGrainMap ;
    static {
        // Year-prefixed grains collapse to their inner unit: 'y_Q' gives 'Q' and 'y_W' gives 'W',
        // and the rest map to themselves. Keys are case-sensitive, so 'M' is present but 'm' and
        // 'D' are not.
        dateGrainMap = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put("y", "y");
            put("M", "M");
            put("Q", "Q");
            put("y_Q", "Q");
            put("y_W", "W");
            put("d", "d");
        }});
    }

    static {
        // Turns lower-case join words into SQL join keywords, e.g. 'left' becomes 'LEFT JOIN'; the
        // backing map is a plain HashMap, exposed only through the unmodifiable wrapper returned
        // by its getter.
        transGptJoinTypeMap.put(INNER_GPT_JOIN,INNER_JOIN);
        transGptJoinTypeMap.put(LEFT_GPT_JOIN,LEFT_JOIN);
        transGptJoinTypeMap.put(RIGHT_GPT_JOIN,RIGHT_JOIN);
        transGptJoinTypeMap.put(FULL_GPT_JOIN,FULL_JOIN);
        transGptJoinTypeMap.put(CROSS_GPT_JOIN,CROSS_JOIN);
    }

    /**
     * The three table getters return the stored unmodifiable maps themselves, while the join
     * getter wraps its map anew on each call.
     */
    public static Map<String, String> getDataTypeMap() {
        return DATA_TYPE_MAP;
    }

    public static Map<String, String> getOpMap() {
        return opMap;
    }

    public static Map<String, String> getDateGrainMap() {
        return dateGrainMap;
    }
    public static Map<String, String> getGptJoinTypeMap() {
        return Collections.unmodifiableMap(transGptJoinTypeMap);
    }

    /**
     * Declared without final, unlike the rest, so these are static variables rather than
     * compile-time constants and cannot be used as switch case labels.
     */
    public static String IS_TIME = "isTime";

    public static String IS_MAIN_DIMENSION = "isMainDimension";
}
