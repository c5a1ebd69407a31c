package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static stubs.PlatformStub.error;
import static stubs.PlatformStub.isEmpty;
import static stubs.PlatformStub.response;
import static stubs.PlatformStub.route;

/**
 * Stand-in for ADT (the agile-data query engine), UIBot's report view and DMP's distinct dimension values, over
 * the sample tables of data/sample-tables.json (a dataset or model the file does not have is answered from its
 * first table). ADT autoData/getData runs the solution step it is sent (datasetObject, join, filter, computeList,
 * groupby, having, select, sort, limit) over the table of each step's dataset; processMessage answers a plain
 * question by summing the measures the question names (all if none), grouped by the dimensions it names and
 * filtered by the values and years it names. Each answer is kept as a snapshot, which getSnapData and UIBot's
 * report/show return; externalGetData keeps the chart it is sent as a snapshot.
 */
final class AdtStub {

    private static final JSONArray TABLES = PlatformStub.loadArray("sample-tables.json");
    private static final Map<String, JSONObject> SNAPSHOTS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();
    private static final Set<String> AGGREGATES = Set.of("SUM", "AVERAGE", "AVG", "COUNT", "MAX", "MIN");
    private static final int MAX_ROWS = 100;

    private AdtStub() {
    }

    static void register() {
        route("GET", "/api/ai/agile/report/getSnapData/(.+)", r -> snapshot(r.groups.get(0)));
        route("GET", "/api/ai/v1/agile/report/show/(.+)", r -> snapshot(r.groups.get(0)));
        route("POST", "/api/ai/agileData/dataPanel/processMessage", AdtStub::processMessage);
        route("POST", "/api/ai/agileData/autoData/getData", AdtStub::getData);
        route("POST", "/api/ai/agileData/externalGetData", AdtStub::externalGetData);
        route("POST", "/search/external/model/query-distinct-dimension-data", AdtStub::distinctDimensionData);
    }

    static JSONObject table(String key) {
        for (Object t : TABLES) {
            JSONObject table = (JSONObject) t;
            if (key != null && (key.equals(table.getString("datasetId")) || key.equals(table.getString("modelCode"))
                    || key.equals(table.getString("name")))) {
                return table;
            }
        }
        return TABLES.getJSONObject(0);
    }

    /** Keeps a snapshot of a result: one table view (actionId a1) with its rows and fields. */
    private static String keep(String title, List<JSONObject> fields, List<Map<String, Object>> rows, JSONObject extra) {
        String id = "ADE_Snapshot--" + SEQ.incrementAndGet();
        JSONObject type = new JSONObject().fluentPut("title", title).fluentPut("value", "0");
        JSONObject showType = new JSONObject().fluentPut("actionId", "a1").fluentPut("type", new JSONArray().fluentAdd(type));
        JSONObject page = new JSONObject();
        page.put("data", new JSONObject().fluentPut("data", rows));
        page.put("metadata", new JSONObject().fluentPut("response", new JSONObject().fluentPut("data",
                new JSONObject().fluentPut("title", title).fluentPut("fields", fields))));
        JSONObject snapshot = new JSONObject(new LinkedHashMap<>());
        snapshot.put("snapshotId", id);
        snapshot.putAll(extra);
        snapshot.put("showDefine", new JSONObject().fluentPut("showType", new JSONArray().fluentAdd(showType)));
        snapshot.put("pageData", new JSONObject().fluentPut("a1", new JSONArray().fluentAdd(page)));
        SNAPSHOTS.put(id, snapshot);
        return id;
    }

    private static Object snapshot(String id) {
        JSONObject snapshot = SNAPSHOTS.get(id);
        return snapshot == null ? error("no snapshot " + id) : response(snapshot);
    }

    /** Sums the measures a question names, grouped by the dimensions it names, over the rows it names. */
    private static Object processMessage(PlatformStub.Req req) {
        String question = req.json().getJSONObject("msgBody") == null ? null : req.json().getJSONObject("msgBody").getString("text");
        if (isEmpty(question)) {
            return error(400, "msgBody.text is empty");
        }
        JSONObject table = TABLES.stream().map(JSONObject.class::cast)
                .filter(t -> question.contains(t.getString("title"))).findFirst().orElse(table(null));
        List<JSONObject> columns = table.getJSONArray("columns").toJavaList(JSONObject.class);
        List<JSONObject> dims = new ArrayList<>();
        List<JSONObject> measures = new ArrayList<>();
        for (JSONObject column : columns) {
            boolean named = question.contains(column.getString("title"));
            if ("decimal".equals(column.getString("dataType"))) {
                if (named) {
                    measures.add(column);
                }
            } else if (named) {
                dims.add(column);
            }
        }
        if (measures.isEmpty()) {
            columns.stream().filter(c -> "decimal".equals(c.getString("dataType"))).forEach(measures::add);
        }
        List<JSONObject> rows = table.getJSONArray("rows").toJavaList(JSONObject.class);
        for (JSONObject column : columns) {
            String name = column.getString("name");
            if ("string".equals(column.getString("dataType"))) {
                Set<String> named = rows.stream().map(r -> r.getString(name)).filter(v -> v != null && question.contains(v)).collect(Collectors.toSet());
                if (!named.isEmpty()) {
                    rows = rows.stream().filter(r -> named.contains(r.getString(name))).collect(Collectors.toList());
                }
            } else if ("date".equals(column.getString("dataType"))) {
                Matcher year = Pattern.compile("(20\\d\\d)").matcher(question);
                Set<String> years = new LinkedHashSet<>();
                while (year.find()) {
                    years.add(year.group(1));
                }
                if (!years.isEmpty()) {
                    rows = rows.stream().filter(r -> years.contains(String.valueOf(r.getString(name)).substring(0, 4))).collect(Collectors.toList());
                }
            }
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            List<Object> key = dims.stream().map(d -> row.get(d.getString("name"))).collect(Collectors.toList());
            Map<String, Object> out = groups.computeIfAbsent(key, k -> {
                Map<String, Object> o = new LinkedHashMap<>();
                dims.forEach(d -> o.put(d.getString("title"), row.get(d.getString("name"))));
                measures.forEach(m -> o.put(m.getString("title"), BigDecimal.ZERO));
                return o;
            });
            measures.forEach(m -> out.put(m.getString("title"), ((BigDecimal) out.get(m.getString("title"))).add(num(row.get(m.getString("name"))))));
        }
        List<JSONObject> fields = new ArrayList<>(dims);
        fields.addAll(measures);
        String id = keep(question, fields, new ArrayList<>(groups.values()), new JSONObject().fluentPut("question", question));
        return response(new JSONObject().fluentPut("snapshotId", id));
    }

    private static Object getData(PlatformStub.Req req) {
        JSONObject body = req.json();
        JSONArray steps = body.getJSONArray("solutionStep");
        JSONObject res = new JSONObject(new LinkedHashMap<>());
        if (steps == null || steps.isEmpty()) {
            return response(res.fluentPut("queryResult", false).fluentPut("errorMessage", "solutionStep is empty"));
        }
        List<JSONObject> fields = new ArrayList<>();
        List<Map<String, Object>> rows;
        try {
            rows = run(steps, fields);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return response(res.fluentPut("queryResult", false).fluentPut("errorMessage", String.valueOf(e)));
        }
        String title = Objects.toString(findTitle(body.get("showDefine")), body.getString("question"));
        List<Map<String, Object>> titled = rows.stream().limit(MAX_ROWS).map(row -> {
            Map<String, Object> out = new LinkedHashMap<>();
            fields.forEach(f -> out.put(f.getString("title"), row.get(f.getString("name"))));
            return out;
        }).collect(Collectors.toList());
        String summarize = new JSONObject(new LinkedHashMap<>()).fluentPut("title", title).fluentPut("data", titled).toJSONString();
        JSONObject extra = new JSONObject().fluentPut("question", body.getString("question")).fluentPut("messageId", body.getString("messageId"));
        res.put("queryResult", true);
        res.put("snapshotId", keep(title, fields, titled, extra));
        res.put("summarizeData", summarize);
        res.put("exceedSummarizeSize", Boolean.TRUE.equals(body.getBoolean("enableTokenTruncation")) && summarize.length() > 20000);
        res.put("intercepted", rows.size() > MAX_ROWS);
        res.put("total", rows.size());
        return response(res);
    }

    /** Keeps a chart config as a snapshot; one that carries a solutionStep gets its rows computed as getData does. */
    private static Object externalGetData(PlatformStub.Req req) {
        JSONObject body = req.json();
        List<JSONObject> fields = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        if (body.getJSONArray("solutionStep") != null && !body.getJSONArray("solutionStep").isEmpty()) {
            rows = run(body.getJSONArray("solutionStep"), fields);
        }
        String title = Objects.toString(findTitle(body), "chart");
        String id = keep(title, fields, rows, new JSONObject().fluentPut("chart", body));
        return response(new JSONObject().fluentPut("snapShotId", id));
    }

    private static Object distinctDimensionData(PlatformStub.Req req) {
        JSONObject body = req.json();
        int limit = body.getInteger("limit") == null ? 1000 : body.getInteger("limit");
        JSONArray data = new JSONArray();
        for (Object o : Objects.requireNonNullElse(body.getJSONArray("infoDtos"), new JSONArray())) {
            JSONObject info = (JSONObject) o;
            JSONObject table = table(info.getString("modelCode"));
            Set<String> names = table.getJSONArray("columns").stream().map(c -> ((JSONObject) c).getString("name")).collect(Collectors.toSet());
            JSONArray vos = new JSONArray();
            for (Object field : Objects.requireNonNullElse(info.getJSONArray("fields"), new JSONArray())) {
                if (!names.contains(String.valueOf(field))) {
                    continue;
                }
                List<String> values = table.getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString(String.valueOf(field)))
                        .filter(Objects::nonNull).distinct().limit(limit).collect(Collectors.toList());
                vos.add(new JSONObject().fluentPut("field", field).fluentPut("values", values));
            }
            data.add(new JSONObject().fluentPut("modelCode", info.getString("modelCode")).fluentPut("dimensionDataVOs", vos));
        }
        return new JSONObject().fluentPut("code", "0").fluentPut("data", data);
    }

    private static String findTitle(Object o) {
        if (o instanceof JSONObject) {
            JSONObject json = (JSONObject) o;
            if (json.get("title") instanceof String) {
                return json.getString("title");
            }
            for (Object v : json.values()) {
                String t = findTitle(v);
                if (t != null) {
                    return t;
                }
            }
        } else if (o instanceof JSONArray) {
            for (Object v : (JSONArray) o) {
                String t = findTitle(v);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    // ---- the solution-step engine ----

    /** A step's rows: each row maps "source.field" to a value. */
    private static List<Map<String, Object>> source(JSONObject from, Map<String, List<Map<String, Object>>> done) {
        if (from == null) {
            throw new IllegalArgumentException("step without datasetObject");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        String step = from.getString("step");
        String alias = Objects.toString(from.getString("alias"), step != null ? step : from.getString("metric"));
        List<? extends Map<String, Object>> src = step != null ? done.get(step)
                : table(from.getString("metric")).getJSONArray("rows").toJavaList(JSONObject.class);
        if (src == null) {
            throw new IllegalArgumentException("unknown step " + step);
        }
        for (Map<String, Object> row : src) {
            Map<String, Object> out = new LinkedHashMap<>();
            row.forEach((k, v) -> out.put(alias + "." + k, v));
            rows.add(out);
        }
        return rows;
    }

    /** Runs the steps in order and returns the last step's rows keyed by its select aliases; fields gets (name, title). */
    static List<Map<String, Object>> run(JSONArray steps, List<JSONObject> fields) {
        Map<String, List<Map<String, Object>>> done = new LinkedHashMap<>();
        List<Map<String, Object>> last = new ArrayList<>();
        for (int s = 0; s < steps.size(); s++) {
            JSONObject step = steps.getJSONObject(s);
            JSONObject compute = Objects.requireNonNullElse(step.getJSONObject("computeList"), new JSONObject());
            List<Map<String, Object>> rows = source(step.getJSONObject("datasetObject"), done);
            for (Object j : Objects.requireNonNullElse(step.getJSONArray("join"), new JSONArray())) {
                JSONObject join = (JSONObject) j;
                rows = join(rows, source(join.getJSONObject("datasetObject"), done), join.getJSONObject("on"),
                        String.valueOf(join.getString("joinType")), compute);
            }
            List<Map<String, Object>> filtered = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                if (test(step.getJSONObject("filter"), List.of(row), compute)) {
                    filtered.add(row);
                }
            }
            JSONArray select = Objects.requireNonNullElse(step.getJSONArray("select"), new JSONArray());
            JSONArray groupBy = Objects.requireNonNullElse(step.getJSONArray("groupby"), new JSONArray());
            boolean grouped = !groupBy.isEmpty() || select.stream().anyMatch(o -> aggregates(((JSONObject) o).getJSONObject("dataObject"), compute));
            List<List<Map<String, Object>>> groups = new ArrayList<>();
            if (grouped) {
                Map<List<Object>, List<Map<String, Object>>> byKey = new LinkedHashMap<>();
                for (Map<String, Object> row : filtered) {
                    List<Object> key = groupBy.stream().map(g -> eval((JSONObject) g, List.of(row), compute)).collect(Collectors.toList());
                    byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
                groups.addAll(byKey.values());
                if (groups.isEmpty() && groupBy.isEmpty()) {
                    groups.add(new ArrayList<>());
                }
            } else {
                filtered.forEach(row -> groups.add(List.of(row)));
            }
            groups.removeIf(g -> !test(step.getJSONObject("having"), g, compute));
            JSONArray sort = Objects.requireNonNullElse(step.getJSONArray("sort"), new JSONArray());
            Comparator<List<Map<String, Object>>> order = (a, b) -> 0;
            for (Object o : sort) {
                JSONObject item = (JSONObject) o;
                Comparator<List<Map<String, Object>>> c = (a, b) -> compare(eval(item.getJSONObject("dataObject"), a, compute),
                        eval(item.getJSONObject("dataObject"), b, compute));
                order = order.thenComparing("desc".equalsIgnoreCase(item.getString("order")) ? c.reversed() : c);
            }
            groups.sort(order);
            JSONObject limit = step.getJSONObject("limit");
            List<List<Map<String, Object>>> kept = groups;
            if (limit != null) {
                int start = Math.min(groups.size(), Objects.requireNonNullElse(limit.getInteger("startPos"), 0));
                int end = Math.min(groups.size(), Math.max(start, Objects.requireNonNullElse(limit.getInteger("endPos"), groups.size())));
                kept = groups.subList(start, end);
            }
            last = new ArrayList<>();
            for (List<Map<String, Object>> group : kept) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Object o : select) {
                    JSONObject d = ((JSONObject) o).getJSONObject("dataObject");
                    out.put(aliasOf(d), eval(d, group, compute));
                }
                last.add(out);
            }
            done.put(step.getString("alias") != null ? step.getString("alias") : "Step" + (s + 1), last);
            if (s == steps.size() - 1) {
                fields.clear();
                for (Object o : select) {
                    JSONObject d = ((JSONObject) o).getJSONObject("dataObject");
                    fields.add(new JSONObject().fluentPut("name", aliasOf(d)).fluentPut("title", Objects.toString(d.getString("title"), aliasOf(d)))
                            .fluentPut("dataType", d.getString("dataType")));
                }
            }
        }
        return last;
    }

    private static String aliasOf(JSONObject d) {
        return isEmpty(d.getString("alias")) ? d.getString("content") : d.getString("alias");
    }

    private static List<Map<String, Object>> join(List<Map<String, Object>> left, List<Map<String, Object>> right, JSONObject on,
                                                  String type, JSONObject compute) {
        List<Map<String, Object>> out = new ArrayList<>();
        boolean outer = type.toUpperCase().startsWith("LEFT") || type.toUpperCase().startsWith("FULL");
        for (Map<String, Object> l : left) {
            boolean matched = false;
            for (Map<String, Object> r : right) {
                Map<String, Object> row = new LinkedHashMap<>(l);
                row.putAll(r);
                if (type.toUpperCase().startsWith("CROSS") || test(on, List.of(row), compute)) {
                    out.add(row);
                    matched = true;
                }
            }
            if (!matched && outer) {
                out.add(new LinkedHashMap<>(l));
            }
        }
        return out;
    }

    /** A filter node: {logic, children} or {left, operator, right}; null passes. */
    private static boolean test(JSONObject node, List<Map<String, Object>> group, JSONObject compute) {
        if (node == null || node.isEmpty()) {
            return true;
        }
        if (node.containsKey("children")) {
            boolean or = "or".equalsIgnoreCase(node.getString("logic"));
            for (Object child : node.getJSONArray("children")) {
                boolean ok = test((JSONObject) child, group, compute);
                if (or == ok) {
                    return ok;
                }
            }
            return !or;
        }
        Object left = eval(node.getJSONObject("left"), group, compute);
        List<Object> right = Objects.requireNonNullElse(node.getJSONArray("right"), new JSONArray()).stream()
                .map(r -> eval(((JSONObject) r).getJSONObject("dataObject"), group, compute)).collect(Collectors.toList());
        Object first = right.isEmpty() ? null : right.get(0);
        String l = Objects.toString(left, "");
        String r = Objects.toString(first, "");
        switch (String.valueOf(node.getString("operator")).toLowerCase()) {
            case "eq": return left != null && compare(left, first) == 0;
            case "neq": return left != null && compare(left, first) != 0;
            case "gt": return left != null && compare(left, first) > 0;
            case "gte": return left != null && compare(left, first) >= 0;
            case "lt": return left != null && compare(left, first) < 0;
            case "lte": return left != null && compare(left, first) <= 0;
            case "in": return right.stream().anyMatch(v -> compare(left, v) == 0);
            case "nin": case "not_in": return right.stream().noneMatch(v -> compare(left, v) == 0);
            case "pm": case "like": return l.contains(r.replace("%", ""));
            case "fm": return l.startsWith(r.replace("%", ""));
            case "sm": return l.endsWith(r.replace("%", ""));
            case "is_null": return left == null || l.isEmpty();
            case "is_not_null": return left != null && !l.isEmpty();
            default: throw new IllegalArgumentException("unsupported operator " + node.getString("operator"));
        }
    }

    private static boolean aggregates(JSONObject d, JSONObject compute) {
        if (d == null || !"calculate".equals(d.getString("contentType")) || compute.getJSONArray(d.getString("content")) == null) {
            return false;
        }
        JSONObject calc = compute.getJSONArray(d.getString("content")).getJSONObject(0);
        return AGGREGATES.contains(String.valueOf(calc.getString("calFunction")).toUpperCase())
                || Objects.requireNonNullElse(calc.getJSONArray("params"), new JSONArray()).stream().anyMatch(p -> aggregates((JSONObject) p, compute));
    }

    /** Value of a dataObject over a group of rows (one row when not grouped). */
    private static Object eval(JSONObject d, List<Map<String, Object>> group, JSONObject compute) {
        if (d == null) {
            return null;
        }
        String content = d.getString("content");
        switch (String.valueOf(d.getString("contentType"))) {
            case "const":
                String c = content == null ? null : content.replaceAll("^'|'$", "");
                return c != null && c.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(c) : c;
            case "dateFormat":
                return content;
            case "calculate":
                JSONArray calcs = compute.getJSONArray(content);
                if (calcs != null && !calcs.isEmpty()) {
                    return calc(calcs.getJSONObject(0), group, compute);
                }
                return field(d.getString("source"), content, group);
            default:
                return field(d.getString("source"), content, group);
        }
    }

    private static Object field(String source, String name, List<Map<String, Object>> group) {
        if (group.isEmpty()) {
            return null;
        }
        Map<String, Object> row = group.get(0);
        if (row.containsKey(source + "." + name)) {
            return row.get(source + "." + name);
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().substring(e.getKey().indexOf('.') + 1).equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Object calc(JSONObject calc, List<Map<String, Object>> group, JSONObject compute) {
        String fn = String.valueOf(calc.getString("calFunction")).toUpperCase();
        List<JSONObject> params = Objects.requireNonNullElse(calc.getJSONArray("params"), new JSONArray()).toJavaList(JSONObject.class);
        if (AGGREGATES.contains(fn)) {
            List<Object> values = group.stream().map(row -> eval(params.isEmpty() ? null : params.get(0), List.of(row), compute))
                    .filter(Objects::nonNull).collect(Collectors.toList());
            if ("COUNT".equals(fn)) {
                return BigDecimal.valueOf(Boolean.TRUE.equals(calc.getBoolean("distinct")) ? values.stream().distinct().count() : values.size());
            }
            if (values.isEmpty()) {
                return null;
            }
            if ("MAX".equals(fn) || "MIN".equals(fn)) {
                Comparator<Object> c = AdtStub::compare;
                return "MAX".equals(fn) ? values.stream().max(c).get() : values.stream().min(c).get();
            }
            BigDecimal sum = values.stream().map(AdtStub::num).reduce(BigDecimal.ZERO, BigDecimal::add);
            return "SUM".equals(fn) ? sum : sum.divide(BigDecimal.valueOf(values.size()), 4, RoundingMode.HALF_UP);
        }
        List<Object> args = params.stream().map(p -> eval(p, group, compute)).collect(Collectors.toList());
        switch (fn) {
            case "DATEFORMAT": return dateFormat(args.get(0), args.size() > 1 ? String.valueOf(args.get(1)) : "d");
            case "ADD": return args.stream().map(AdtStub::num).reduce(BigDecimal.ZERO, BigDecimal::add);
            case "MINUS": return num(args.get(0)).subtract(num(args.get(1)));
            case "MULTIPLY": return args.stream().map(AdtStub::num).reduce(BigDecimal.ONE, BigDecimal::multiply);
            case "DIVIDE": return num(args.get(1)).signum() == 0 ? null : num(args.get(0)).divide(num(args.get(1)), 4, RoundingMode.HALF_UP);
            case "ABS": return num(args.get(0)).abs();
            case "GROWTHRATE": return num(args.get(1)).signum() == 0 ? null
                    : num(args.get(0)).subtract(num(args.get(1))).divide(num(args.get(1)).abs(), 4, RoundingMode.HALF_UP);
            default: throw new IllegalArgumentException("unsupported calFunction " + calc.getString("calFunction"));
        }
    }

    private static String dateFormat(Object value, String grain) {
        if (value == null) {
            return null;
        }
        LocalDate date = LocalDate.parse(String.valueOf(value).substring(0, 10));
        switch (grain.replace("y_", "")) {
            case "y": case "Y": return String.valueOf(date.getYear());
            case "Q": return date.getYear() + "-Q" + date.get(IsoFields.QUARTER_OF_YEAR);
            case "M": return date.toString().substring(0, 7);
            case "W": return date.get(IsoFields.WEEK_BASED_YEAR) + "-W" + String.format("%02d", date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            default: return date.toString();
        }
    }

    static BigDecimal num(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number || String.valueOf(a).matches("-?\\d+(\\.\\d+)?") && String.valueOf(b).matches("-?\\d+(\\.\\d+)?")) {
            return num(a).compareTo(num(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
