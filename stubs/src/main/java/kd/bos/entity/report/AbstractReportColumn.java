/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): a column of a report grid.
 */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString caption;
    private boolean hide;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
