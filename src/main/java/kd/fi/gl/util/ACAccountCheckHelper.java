package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;

/**
 * Helpers of the account check report.
 */
public class ACAccountCheckHelper {

    private ACAccountCheckHelper() {
    }

    /**
     * Puts one column per assist dimension of the filter (its flex filter items, in order) in
     * front of the columns: keyed by the item's property (the assist type's flex field), captioned
     * with the assist type's name and bound to the base data its values come from. Without a
     * filter there are no assist dimensions and the columns stay as they are.
     */
    public static void createAccountancyTypeColumns(List<AbstractReportColumn> columns, FilterInfo filter) {
        if (filter == null || filter.getFlexFilterItems().isEmpty()) {
            return;
        }
        List<String> flexFields = new ArrayList<>();
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            if (item != null) {
                flexFields.add(item.getPropName());
            }
        }
        Map<String, FlexProperty> flexProperties = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
        List<AbstractReportColumn> assistColumns = new ArrayList<>(flexFields.size());
        for (String flexField : flexFields) {
            FlexProperty flexProperty = flexProperties.get(flexField);
            ReportColumn column = ReportColumn.createBaseDataColumn(flexField,
                    flexProperty == null ? null : flexProperty.getValueSource());
            column.setCaption(new LocaleString(flexProperty == null ? flexField
                    : FlexUtils.getFlexPropertyLocalName(flexProperty)));
            assistColumns.add(column);
        }
        columns.addAll(0, assistColumns);
    }
}
