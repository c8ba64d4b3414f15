package kd.fi.gl.comassist.service;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;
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
}
