/*
 * Stand-in for the platform's developer-portal service (kd.bos.servicehelper.devportal): looks up
 * business applications (entity bos_devportal_bizapp) in the stand-in store.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The id of the application with that number (e.g. "gl"), as text; null when there is none. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("id");
    }
}
