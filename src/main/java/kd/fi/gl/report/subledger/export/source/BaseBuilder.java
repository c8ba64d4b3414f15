package kd.fi.gl.report.subledger.export.source;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;

/**
 * A source of the sub-ledger export's rows for the organisations, built in the current export's
 * context (SubLedgerQueryContext).
 */
public abstract class BaseBuilder {

    protected final Long[] orgs;
    protected final SubLedgerQueryContext context;
    protected final FilterInfo filterInfo;

    protected BaseBuilder(Long[] orgs) {
        this.orgs = orgs;
        this.context = SubLedgerQueryContext.getCurrent();
        this.filterInfo = context.getFilterInfo();
    }

    public abstract DataSet build();

    /** The select list of the given select items. */
    protected String getSelectField(Supplier<List<String>> selectors) {
        return String.join(", ", selectors.get());
    }
}
