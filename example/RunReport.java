/*
 * The start: does the platform's part for one report plug-in. It loads a SQL data file into the
 * stand-in entity store, builds the report query parameter from filter items, calls the plug-in as
 * the platform does (queryBatchBy where the plug-in batches, then query for each batch, then
 * getColumns with the report's designed columns) and prints the columns and every row. A tree
 * plug-in (the tree beside a report) is asked for its nodes, which are printed one a line: parent
 * id, id, text.
 *
 * Usage: RunReport <plug-in class> <data.sql> [key=value ...]
 * A key flex.<flex field> makes an assist-dimension filter item, whose value is the set of the ids
 * given; selected.<property>=entity:id items make the selected object (the row picked in a
 * left-hand list) handed to the plug-in, and selected=<value> hands that value itself (the node
 * picked in a tree, as the objects it stands for); custom.<key>=text puts the text as it is into the query param's custom parameters and
 * threadcache.<key>=text into the thread cache, as the report's page does.
 * A value entity:id loads that base-data object (entity:id1,id2 a collection of them, entity:id,
 * a collection of one, entity: an empty one); true and
 * false are booleans, 12L a long, yyyy-MM-dd a date, a value that starts with { or [ is JSON, a,b a list of
 * texts, 'a,b' that text as it is; anything else is text.
 */
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RunReport {

    private static final String FLEX = "flex.";
    private static final String SELECTED = "selected.";
    private static final String SELECTED_SET = "selectedset.";
    private static final String SELECTED_OBJECT = "selected=";
    private static final String CUSTOM = "custom.";
    private static final String THREAD_CACHE = "threadcache.";

    public static void main(String[] args) throws Throwable {
        if (args.length < 2) {
            System.err.println("usage: RunReport <plug-in class> <data.sql> [key=value ...]");
            System.exit(2);
        }
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of(args[1]));
        List<String> filterItems = new ArrayList<>();
        List<String> selectedItems = new ArrayList<>();
        Map<String, HashSet<Object>> selectedSets = new HashMap<>();
        String selectedObject = null;
        ReportQueryParam param = new ReportQueryParam();
        for (String item : Arrays.copyOfRange(args, 2, args.length)) {
            int eq = item.indexOf('=');
            if (item.startsWith(SELECTED_SET)) {
                HashSet<Object> ids = new HashSet<>();
                Arrays.stream(item.substring(eq + 1).split(",")).forEach(id -> ids.add(Long.valueOf(id)));
                selectedSets.put(item.substring(SELECTED_SET.length(), eq), ids);
            } else if (item.startsWith(SELECTED_OBJECT)) {
                selectedObject = item.substring(SELECTED_OBJECT.length());
            } else if (item.startsWith(SELECTED)) {
                selectedItems.add(item.substring(SELECTED.length()));
            } else if (item.startsWith(CUSTOM)) {
                param.getCustomParam().put(item.substring(CUSTOM.length(), eq), item.substring(eq + 1));
            } else if (item.startsWith(THREAD_CACHE)) {
                ThreadCache.put(item.substring(THREAD_CACHE.length(), eq), item.substring(eq + 1));
            } else {
                filterItems.add(item);
            }
        }
        param.setFilter(filter(filterItems.toArray(new String[0])));
        Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (plugin instanceof AbstractReportTreeDataPlugin) {
            for (TreeNode node : ((AbstractReportTreeDataPlugin) plugin).query(param, null)) {
                System.out.println(node.getParentid() + "\t" + node.getId() + "\t" + node.getText()
                        + (node.getIsOpened() ? "\t(opened)" : ""));
            }
            return;
        }
        AbstractReportListDataPlugin listPlugin = (AbstractReportListDataPlugin) plugin;
        if (selectedObject != null) {
            listPlugin.setSelectedObj(value(selectedObject));
        } else if (!selectedItems.isEmpty()) {
            listPlugin.setSelectedObj(selected(selectedItems.toArray(new String[0])));
        } else if (!selectedSets.isEmpty()) {
            listPlugin.setSelectedObj(selectedSets);
        }
        print(listPlugin, param, System.out);
    }

    /**
     * The filter of the given key=value items; a key flex.<flex field> (e.g. flex.f0001) makes an
     * assist-dimension item, whose value is the set of the ids given; an empty set means any value
     * of that dimension.
     */
    public static FilterInfo filter(String... items) {
        FilterInfo filter = new FilterInfo();
        for (String item : items) {
            int eq = item.indexOf('=');
            String key = item.substring(0, eq);
            if (key.startsWith(FLEX)) {
                filter.getFlexFilterItems().add(new FilterItemInfo(key.substring(FLEX.length()),
                        ids(value(item.substring(eq + 1)))));
            } else {
                filter.addFilterItem(key, value(item.substring(eq + 1)));
            }
        }
        return filter;
    }

    /**
     * The selected object of the given property=entity:id items: a row holding those base-data
     * objects under those properties, as the platform hands the row picked in a report's left-hand
     * list to its right-hand report. On the command line these items are written selected.<property>.
     */
    public static DynamicObject selected(String... items) {
        DynamicObjectType type = new DynamicObjectType("selected");
        List<Object> values = new ArrayList<>();
        for (String item : items) {
            int eq = item.indexOf('=');
            String text = item.substring(eq + 1);
            type.registerProperty(new BasedataProp(item.substring(0, eq), "f" + item.substring(0, eq) + "id",
                    text.substring(0, text.indexOf(':'))));
            values.add(value(text));
        }
        DynamicObject selected = new DynamicObject(type);
        for (int i = 0; i < values.size(); i++) {
            selected.set(type.getProperties().get(i), values.get(i));
        }
        return selected;
    }

    /** The ids in a value: the objects' ids, or the numbers of a text or list. */
    private static Set<Long> ids(Object value) {
        Set<Long> ids = new HashSet<>();
        for (Object one : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
            if (one instanceof DynamicObject) {
                ids.add((Long) ((DynamicObject) one).getPkValue());
            } else if (!one.toString().isEmpty()) {
                ids.add(Long.valueOf(one.toString()));
            }
        }
        return ids;
    }

    private static Object value(String text) {
        if (text.startsWith("{") || text.startsWith("[")) {
            return JSON.parse(text);
        }
        int colon = text.indexOf(':');
        if (colon > 0 && text.substring(0, colon).matches("[a-z]+_[a-z_]+")) {
            String entity = text.substring(0, colon);
            String idText = text.substring(colon + 1);
            if (idText.isEmpty()) {
                return new DynamicObjectCollection();
            }
            String[] ids = idText.split(",");
            if (!idText.contains(",")) {
                return BusinessDataServiceHelper.loadSingle(Long.valueOf(ids[0]), entity);
            }
            DynamicObjectCollection objects = new DynamicObjectCollection();
            for (String id : ids) {
                objects.add(BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entity));
            }
            return objects;
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("\\d+L")) {
            return Long.valueOf(text.substring(0, text.length() - 1));
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return java.sql.Date.valueOf(text);
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.contains(",")) {
            return new ArrayList<>(Arrays.asList(text.split(",")));
        }
        return text;
    }

    /**
     * Runs the plug-in as the platform does and returns the rows of every batch, in order: each
     * batch that queryBatchBy plans is handed to query through the batch info.
     */
    public static List<Row> query(AbstractReportListDataPlugin plugin, ReportQueryParam param) throws Throwable {
        plugin.setQueryParam(param);
        List<DataSet> results = new ArrayList<>();
        DataSet batches = plugin.queryBatchBy(param);
        if (batches == null) {
            results.add(plugin.query(param, plugin.getPageSelectedObj()));
        } else {
            List<Row> batchRows = new ArrayList<>();
            for (Row row : batches) {
                batchRows.add(row);
            }
            int perBatch = Math.max(1, param.byBatchInfo().getCountPerBatch());
            if (batchRows.isEmpty()) {
                // a batch plan without rows plans no batches: the data comes in one query
                results.add(plugin.query(param, plugin.getPageSelectedObj()));
            }
            for (int from = 0; from < batchRows.size(); from += perBatch) {
                param.byBatchInfo().setCurrentBatchRows(
                        new ArrayList<>(batchRows.subList(from, Math.min(from + perBatch, batchRows.size()))));
                results.add(plugin.query(param, plugin.getPageSelectedObj()));
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DataSet result : results) {
            if (result != null) {
                result.forEach(rows::add);
            }
        }
        return rows;
    }

    /** Runs the plug-in, then prints the rows under their field names and the columns. */
    public static void print(AbstractReportListDataPlugin plugin, ReportQueryParam param, PrintStream out)
            throws Throwable {
        List<Row> rows = query(plugin, param);
        if (!rows.isEmpty()) {
            out.println(String.join("\t", rows.get(0).getRowMeta().getFieldNames()));
        }
        for (Row row : rows) {
            out.println(line(row));
        }
        out.println("-- columns");
        printColumns(plugin.getColumns(designedColumns(plugin.getClass())), "", out);
    }

    /** The row's values, tab separated; amounts without trailing zeros. */
    public static String line(Row row) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.getRowMeta().getFieldCount(); i++) {
            Object value = row.get(i);
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            line.append(i == 0 ? "" : "\t").append(value);
        }
        return line.toString();
    }

    /** Prints the columns, those of a column group indented under its caption. */
    private static void printColumns(List<AbstractReportColumn> columns, String indent, PrintStream out) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof kd.bos.entity.report.ReportColumnGroup) {
                out.println(indent + column.getCaption() + (column.isHide() ? "\t(hidden)" : ""));
                printColumns(((kd.bos.entity.report.ReportColumnGroup) column).getChildren(), indent + "  ", out);
                continue;
            }
            ReportColumn col = (ReportColumn) column;
            out.println(indent + col.getFieldKey() + "\t" + col.getCaption() + (col.isHide() ? "\t(hidden)" : ""));
        }
    }

    /** The report's designed columns, from report/<plug-in>.json beside the main code. */
    public static List<AbstractReportColumn> designedColumns(Class<?> pluginClass) throws Exception {
        List<AbstractReportColumn> columns = new ArrayList<>();
        try (InputStream in = pluginClass.getResourceAsStream("/report/" + pluginClass.getSimpleName() + ".json")) {
            if (in == null) {
                return columns;
            }
            for (Object item : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                JSONObject json = (JSONObject) item;
                ReportColumn column = new ReportColumn();
                column.setFieldKey(json.getString("fieldKey"));
                column.setCaption(new LocaleString(json.getString("caption")));
                column.setFieldType(json.getString("fieldType"));
                column.setHide(json.getBooleanValue("hide"));
                columns.add(column);
            }
        }
        return columns;
    }
}
