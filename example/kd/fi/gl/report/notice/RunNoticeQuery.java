/*
 * The start of the intercompany notice report data (job 20): loads a SQL data file into the
 * stand-in entity store as RunReport does, builds a NoticeRptQueryParam from key=value arguments
 * and prints what getACNoticeAndVoucherJoinDataSet (form gl_acnotice) and
 * getCFNoticeAndVoucherJoinDataSet (form gl_cfnotice) return.
 *
 * Usage: RunNoticeQuery <data.sql> [key=value ...]
 * Keys: org, currency (ids); start, end (yyyy-MM-dd booking dates); type (0 sent, 1 received);
 * checktype (0 original currency, 1 local currency); checkstatus (0, 1 or empty for both);
 * oporgs (peer org ids, comma separated); includecheckout (true/false); sort ("sendbillno desc");
 * param (the query's name for the over-size record); form (gl_acnotice or gl_cfnotice: run only
 * that form's call); head.<key>=<value> or head.<key>=<compare type>:<value> adds a report grid
 * column filter (e.g. head.sendbillno=like:AN); both calls get the same ones, so give keys of one
 * form's own columns (sendaccount, sendcashflowitem) together with form.
 */
package kd.fi.gl.report.notice;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.FilterItemInfo;
import kd.fi.gl.util.DataSetHelper;

public class RunNoticeQuery {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: RunNoticeQuery <data.sql> [key=value ...]");
            System.exit(2);
        }
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of(args[0]));
        List<String> items = new ArrayList<>();
        String form = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("form=")) {
                form = args[i].substring(5);
            } else {
                items.add(args[i]);
            }
        }
        if (form == null || "gl_acnotice".equals(form)) {
            NoticeRptQueryParam ac = param(items.toArray(new String[0]));
            ac.setFormId("gl_acnotice");
            System.out.println("== getACNoticeAndVoucherJoinDataSet (gl_acnotice)");
            System.out.println(DataSetHelper.printDataSet(NoticeRptQueryUtils.getACNoticeAndVoucherJoinDataSet(ac)));
        }
        if (form == null || "gl_cfnotice".equals(form)) {
            NoticeRptQueryParam cf = param(items.toArray(new String[0]));
            cf.setFormId("gl_cfnotice");
            System.out.println("== getCFNoticeAndVoucherJoinDataSet (gl_cfnotice)");
            System.out.println(DataSetHelper.printDataSet(NoticeRptQueryUtils.getCFNoticeAndVoucherJoinDataSet(cf)));
        }
    }

    /** The query of the key=value items. */
    public static NoticeRptQueryParam param(String... items) {
        NoticeRptQueryParam param = new NoticeRptQueryParam();
        for (String item : items) {
            int eq = item.indexOf('=');
            String key = item.substring(0, eq);
            String value = item.substring(eq + 1);
            if (key.startsWith("head.")) {
                int colon = value.indexOf(':');
                FilterItemInfo head = colon > 0
                        ? new FilterItemInfo(key.substring(5), value.substring(colon + 1), value.substring(0, colon))
                        : new FilterItemInfo(key.substring(5), value);
                param.getTableHeadFilters().add(head);
                continue;
            }
            switch (key) {
                case "org":
                    param.setOrgId(Long.valueOf(value));
                    break;
                case "currency":
                    param.setCurrencyId(Long.valueOf(value));
                    break;
                case "start":
                    param.setStartDate(java.sql.Date.valueOf(value));
                    break;
                case "end":
                    param.setEndDate(java.sql.Date.valueOf(value));
                    break;
                case "type":
                    param.setType(value);
                    break;
                case "checktype":
                    param.setNoticeCheckType(value);
                    break;
                case "checkstatus":
                    param.setCheckStatus(value);
                    break;
                case "oporgs":
                    List<Long> ids = new ArrayList<>();
                    for (String id : value.split(",")) {
                        ids.add(Long.valueOf(id.trim()));
                    }
                    param.setOpOrgIds(ids);
                    break;
                case "includecheckout":
                    param.setIncludeCheckOutNotices(Boolean.valueOf(value));
                    break;
                case "sort":
                    param.setSortInfo(value);
                    break;
                case "param":
                    param.setParam(value);
                    break;
                default:
                    throw new IllegalArgumentException("unknown key " + key);
            }
        }
        return param;
    }
}
