package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;

/**
 * The custom fields a report form shows besides its designed columns: the general ledger's system
 * parameter customfields.<form id> (kept without an org) lists them as JSON objects with fieldKey,
 * caption and fieldType.
 */
public class ReportFieldSettingUtil {

    private ReportFieldSettingUtil() {
    }

    /** The columns of the form's custom fields, in their order; none when the form has none. */
    public static List<AbstractReportColumn> createCustomColumns(String formId) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        Object setting = GLUtil.getSystemParam("customfields." + formId, 0L);
        if (setting == null) {
            return columns;
        }
        for (Object item : JSON.parseArray(setting.toString())) {
            JSONObject field = (JSONObject) item;
            ReportColumn column = new ReportColumn();
            column.setFieldKey(field.getString("fieldKey"));
            column.setCaption(new LocaleString(field.getString("caption")));
            column.setFieldType(field.getString("fieldType"));
            columns.add(column);
        }
        return columns;
    }
}
