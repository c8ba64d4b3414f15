package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.report.QueryParamRpt;

/**
 * The common assists (comassist1, comassist2, ...) of the books in reports: their data-set fields,
 * which carry the value id under the key with "id" appended (comassist1id), and their columns.
 */
public class CommonAssistUtil {

    private static final String ID = "id";
    private static final String COMASSIST = "comassist";

    private CommonAssistUtil() {
    }

    /** The data-set field of a common assist's value id: comassist1 gives comassist1id. */
    public static String comassistFieldAppendId(String key) {
        return key + ID;
    }

    /** The common assists of the organisations' books of the book type, by key; the first book names each. */
    public static List<CommonAssist> getFields(Collection<Long> orgIds, long bookTypeId) {
        Map<String, CommonAssist> assists = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            ComAssistTable.load(orgId, bookTypeId).getCommonAssists()
                    .forEach(assist -> assists.putIfAbsent(assist.getKey(), assist));
        }
        return new ArrayList<>(assists.values());
    }

    /** The value entities of the common assists of the org's book of the book type, in order. */
    public static List<String> getComAssistValSource(Long orgId, Long bookTypeId) {
        List<String> sources = new ArrayList<>();
        if (orgId != null && bookTypeId != null) {
            getFields(Collections.singleton(orgId), bookTypeId).forEach(assist -> sources.add(assist.getEntityId()));
        }
        return sources;
    }

    /** The name of the common assist of the org's book whose values come from the value entity. */
    public static String getComAssistEntityName(Long orgId, Long bookTypeId, String valueSource) {
        return getFields(Collections.singleton(orgId), bookTypeId).stream()
                .filter(assist -> assist.getEntityId().equals(valueSource)).map(CommonAssist::getName)
                .findFirst().orElse(null);
    }

    /** The field of the i-th common assist: 1 gives comassist1. */
    public static String getComassistField(int index) {
        return COMASSIST + index;
    }

    /**
     * The select list fields (comma separated, as written) followed by the fields of the books'
     * common assists that the data set has (fieldNames): the value-id fields (comassist1id) when
     * appendId, else the keys.
     */
    public static String appendRcpComAssistField(boolean appendId, Collection<Long> orgIds, long bookTypeId,
            Set<String> fieldNames, String fields) {
        List<String> all = new ArrayList<>();
        all.add(fields);
        for (CommonAssist field : getFields(orgIds, bookTypeId)) {
            String name = appendId ? comassistFieldAppendId(field.getKey()) : field.getKey();
            if (fieldNames.contains(name)) {
                all.add(name);
            }
        }
        return String.join(",", all);
    }

    public static String appendRcpComAssistField(boolean appendId, Collection<Long> orgIds, long bookTypeId,
            Set<String> fieldNames, String[] fields) {
        return appendRcpComAssistField(appendId, orgIds, bookTypeId, fieldNames, String.join(",", fields));
    }

    /**
     * Appends, when the report shows common assists, one column per common assist of the report's
     * books: its value id (comassist1id) shown as the object of its value entity.
     */
    public static void createComAssistColumns(List<AbstractReportColumn> columns, QueryParamRpt qParam) {
        if (!qParam.isShowComassist()) {
            return;
        }
        for (CommonAssist field : getFields(qParam.getAllEntityOrgs(), qParam.getBookType())) {
            ReportColumn column = ReportColumn.createBaseDataColumn(comassistFieldAppendId(field.getKey()),
                    field.getEntityId());
            column.setCaption(new LocaleString(field.getName()));
            columns.add(column);
        }
    }
}
