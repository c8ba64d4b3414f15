/*
 * Builds the column layout for the assist-item balance report from the query options held in the
 * inherited qParam. getReportColumn removes the caller's org column, then gathers new columns in a
 * local list: optional tree columns, assist value columns, account columns, combined-assist
 * columns, currency, org and unit. It finishes with five amount groups and appends everything to
 * the caller's list, which it returns. Captions come from resource lookups, and amount groups are
 * built by the inherited getColumnGroup.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.ReportHelper;

import org.apache.commons.lang3.StringUtils;

class AssistBalHelper extends ReportHelper {
    private static final Log LOG = LogFactory.getLog(AssistBalHelper.class);

    /**
     * Each caption getter builds a new LocaleString from its resource lookup on every call instead
     * of keeping one in a static field.
     */
    private static LocaleString getASS_NUMBER() {
        return new LocaleString(ResManager.loadKDString("项目编码", "AssistBalHelper_0", "fi-gl-report"));
    }

    private static LocaleString getACC_NUMBER() {
        return new LocaleString(ResManager.loadKDString("科目编码", "AssistBalHelper_1", "fi-gl-report"));
    }

    private static LocaleString getPERIOD_YEAR() {
        return new LocaleString(ResManager.loadKDString("会计年度", "AssistBalHelper_12", "fi-gl-report"));
    }

    private static LocaleString getACC_NAME() {
        return new LocaleString(ResManager.loadKDString("科目名称", "AssistBalHelper_2", "fi-gl-report"));
    }

    private static LocaleString getCURRENCY() {
        return new LocaleString(ResManager.loadKDString("币种", "AssistBalHelper_3", "fi-gl-report"));
    }

    private static LocaleString getORG() {
        return new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report"));
    }

    private static LocaleString getBALANCE_BEGIN() {
        return new LocaleString(ResManager.loadKDString("期初余额", "AssistBalHelper_5", "fi-gl-report"));
    }

    private static LocaleString getAMOUNT_NOW() {
        return new LocaleString(ResManager.loadKDString("本期发生额", "AssistBalHelper_6", "fi-gl-report"));
    }

    private static LocaleString getAMOUNT_YEAR() {
        return new LocaleString(ResManager.loadKDString("本年累计", "AssistBalHelper_7", "fi-gl-report"));
    }

    private static LocaleString getBALANCE_END() {
        return new LocaleString(ResManager.loadKDString("期末余额", "AssistBalHelper_8", "fi-gl-report"));
    }

    private static LocaleString getUNIT() {
        return new LocaleString(ResManager.loadKDString("计量单位", "AssistBalHelper_9", "fi-gl-report"));
    }

    private static LocaleString getYearBalanceBegin() {
        return new LocaleString(ResManager.loadKDString("年初余额", "AssistBalHelper_10", "fi-gl-report"));
    }


    /**
     * Field keys that the report data rows use for the matching columns; the last five are the
     * prefixes passed to columnCreateHelper.
     */
    private static final String MEASUREUNITNAME = "measureunitname";
    private static final String CURRENCYID = "currencyid";
    private static final String ACCOUNTNUMBER = "number";
    private static final String ACCOUNTNAME = "name";
    private static final String ORGID = "orgid";
    private static final String BEGIN = "begin";
    private static final String NOW = "";
    private static final String YEAR = "year";
    private static final String END = "end";
    private static final String YEARBEGIN = "yearbegin";

    /**
     * The first assist type uses this prefix alone and later ones add their index, so the keys are
     * assval, assval1, assval2 and so on.
     */
    private static final String ASSIST_FIELD_PREFIX = "assval";

    public AssistBalHelper(MulOrgQPRpt param) {
        super(param);
    }

    /**
     * Mutates and returns the passed-in columns list. Caller columns come first, then any
     * combined-assist columns, then the columns collected in list in the order they are added
     * below.
     */
    public List<AbstractReportColumn> getReportColumn(
            List<AbstractReportColumn> columns,
            List<Tuple<String, String>> asstypeNames,
            String treeAlias) {
        List<AbstractReportColumn> list = new ArrayList<>(16);

        // the org column is rebuilt below depending on the query options
        for (int i = 0; i < columns.size(); i++) {
            ReportColumn col = (ReportColumn) columns.get(i);
            if (ORGID.equals(col.getFieldKey())) {
                columns.remove(i);
            }
        }

        // When a tree alias is given, the assist type whose field key equals it gets frozen
        // treenumber and treename columns captioned with that type's name.
        if (treeAlias != null) {
            for (int i = 0; i < asstypeNames.size(); i++) {
                // Example: with three assist types and treeAlias "assval2", only i = 2 matches, so
                // the third type's name is used for both tree captions.
                String assVal = i == 0 ? ASSIST_FIELD_PREFIX : (ASSIST_FIELD_PREFIX + i);
                if (assVal.equals(treeAlias)) {

                    LocaleString captionNumber = new LocaleString(String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report"), asstypeNames.get(i).item1));
                    ReportColumn column = createColumn(captionNumber, "treenumber", "text");
                    column.setFreeze(true);
                    list.add(column);
                    LocaleString caption = new LocaleString(asstypeNames.get(i).item1);
                    column = createColumn(caption, "treename", "text");
                    column.setFreeze(true);
                    list.add(column);
                }
            }
            // These hidden integer columns are added for any non-null alias, even one that matched
            // no assist type.
            ReportColumn column = createColumn(getASS_NUMBER(), "treeleaf", "integer");
            column.setHide(true);
            list.add(column);
            column = createColumn(getASS_NUMBER(), "treelevel", "integer");
            column.setHide(true);
            list.add(column);
        }
        // The inherited builder adds the assist value columns, and it also receives the tree
        // alias.
        list.addAll(ReportHelper.buildAssColumn(asstypeNames, treeAlias));

        // A fiscal-year column appears only when the query sums by year.
        if (qParam.isSumbyyear()) {
            ReportColumn column = createColumn(getPERIOD_YEAR(), "periodyear", "text");
            list.add(column);
        }
        ReportColumn column = createColumn(getACC_NUMBER(), ACCOUNTNUMBER, "text");
        column.setFreeze(true);
        column.setHyperlink(true);
        list.add(column);
        column = createColumn(getACC_NAME(), ACCOUNTNAME, "text");
        column.setFreeze(true);
        list.add(column);
        // Combined-assist columns are read from a JSON custom parameter. They are added only when
        // the query has combined assist values and the parameter text is not blank.
        if (!qParam.getComAssistValsList().isEmpty()) {
            String comAssistValsListStr = (String) qParam.getCustomParam("ComAssistEntityListStr");
            if (!StringUtils.isBlank(comAssistValsListStr)) {
                List<List<Object>> comAssistList = SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
                for (List<Object> fieldList : comAssistList) {
                    String comFieldKey = (String) fieldList.get(0);
                    String entityId = (String) fieldList.get(1);
                    LocaleString nameLocal = new LocaleString();
                    // Each JSON entry is [fieldKey, entityId, captions], where captions maps a
                    // language key to its text; every pair is copied into one LocaleString.
                    LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) fieldList.get(2);
                    for (Map.Entry<String, String> map : nameMap.entrySet()) {
                        String key = map.getKey();
                        String val = map.getValue();
                        nameLocal.setItem(key, val);
                    }
                    // These go straight into columns, not list, so they come before the account
                    // and amount columns in the result.
                    columns.add(createComAssist(comFieldKey, entityId, nameLocal));
                }
            }
        }
        // The currency column is always added but stays hidden unless all currencies are queried.
        // Its hyperlink is enabled only for the ENTITY org type.
        column = createColumn(getCURRENCY(), CURRENCYID, "basedata");
        column.setEntityId("bd_currency");
        column.setHide(true);
        column.setFreeze(true);
        if (qParam.isAllCurrency()) {
            column.setHide(false);
            if (qParam.getOrgType() == OrgType.ENTITY) {
                column.setHyperlink(true);
            }
        }
        list.add(column);
        // The org column appears only when the org type is not ENTITY and showOrg is set.
        if (qParam.getOrgType() != OrgType.ENTITY) {
            if (qParam.isShowOrg()) {
                column = createColumn(getORG(), ORGID, "basedata");
                column.setEntityId("t_org_org");
                column.setDisplayProp("name");
                if (qParam.getOrgType() != OrgType.ENTITY) {
                    column.setHyperlink(true);
                }
                column.setFreeze(true);
                list.add(column);
            }
        }

        if (qParam.isShowQty()) {
            ReportColumn unitColumn = createColumn(getUNIT(), MEASUREUNITNAME, "text");
            unitColumn.setFreeze(true);
            list.add(unitColumn);
        }
        // Amount groups always come last, in this order: year-opening balance, period opening
        // balance, current-period amount, year-to-date amount and closing balance.
        list.add(columnCreateHelper(YEARBEGIN));
        list.add(columnCreateHelper(BEGIN));
        list.add(columnCreateHelper(NOW));
        list.add(columnCreateHelper(YEAR));
        list.add(columnCreateHelper(END));
        columns.addAll(list);
        if (DebugTrace.enable()) {
            LOG.info("assist_balance report_columns_info as:" + StringUtils.join(new List[]{columns}));
        }
        return columns;
    }

    /**
     * Builds a basedata column for one combined-assist field, linked to the entity id read from
     * the JSON parameter.
     */
    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        ReportColumn reportColumn = createColumn(nameLocal,  fieldKey, "basedata");
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }

    /**
     * Maps a prefix to a group caption and group field key. getColumnGroup then fills the group's
     * child columns for that prefix.
     */
    private AbstractReportColumn columnCreateHelper(String prefix) {
        ReportColumnGroup group = new ReportColumnGroup();
        // END is matched with startsWith while the other prefixes need an exact match, so any
        // prefix beginning with "end" gets the closing-balance caption and endGroup; an unknown
        // prefix gets null for both.
        group.setCaption(prefix.equals(YEARBEGIN) ? getYearBalanceBegin() : prefix.equals(BEGIN) ? getBALANCE_BEGIN() : prefix.equals(NOW) ? getAMOUNT_NOW() : prefix.equals(YEAR) ? getAMOUNT_YEAR() : prefix.startsWith(END) ? getBALANCE_END() : null);
        group.setFieldKey(prefix.equals(YEARBEGIN) ? "yearBeginGroup" : prefix.equals(BEGIN) ? "beginGroup" : prefix.equals(NOW) ? "amountGroup" : prefix.equals(YEAR) ? "yearGroup" : prefix.startsWith(END) ? "endGroup" : null);
        return getColumnGroup(group, prefix);
    }


}
