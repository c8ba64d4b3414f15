package kd.fi.gl.comassist.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * Fits reports to a book's common assists.
 */
public class ComAssistTableService {

    private ComAssistTableService() {
    }

    /**
     * Shapes the report's common-assist columns (field key comassistN or comassistNid): the column
     * of each common assist the book keeps shows under its name with values of its entity; the
     * columns of the others are hidden.
     */
    public static void modifyReportColumn(ComAssistTable table, List<ReportColumn> columns) {
        List<CommonAssist> assists = table.getCommonAssists();
        for (ReportColumn column : columns) {
            String key = column.getFieldKey() == null ? "" : column.getFieldKey().toLowerCase(Locale.ROOT);
            if (!key.matches("comassist\\d+(id)?")) {
                continue;
            }
            String assistKey = key.endsWith("id") ? key.substring(0, key.length() - 2) : key;
            CommonAssist assist = assists.stream().filter(a -> a.getKey().equals(assistKey)).findFirst().orElse(null);
            column.setHide(assist == null);
            if (assist != null) {
                column.setCaption(new LocaleString(assist.getName()));
                column.setEntityId(assist.getEntityId());
            }
        }
    }

    /**
     * One "in" filter per common assist of the table for which the filter chose values (item
     * comassistN: base-data objects, read by their idField), on the property keyMapper names; the
     * table is the one of the orgs' books.
     */
    public static List<QFilter> getComAssistFilters(ComAssistTable table, List<Long> orgIds, FilterInfo filterInfo,
            Function<String, String> keyMapper, String idField) {
        List<QFilter> filters = new ArrayList<>();
        for (CommonAssist assist : table.getCommonAssists()) {
            DynamicObjectCollection values = filterInfo.getDynamicObjectCollection(assist.getKey());
            if (values != null && !values.isEmpty()) {
                List<Object> ids = new ArrayList<>();
                values.forEach(value -> ids.add(value.get(idField)));
                filters.add(new QFilter(keyMapper.apply(assist.getKey()), "in", ids));
            }
        }
        return filters;
    }
}
