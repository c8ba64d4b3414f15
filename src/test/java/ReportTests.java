import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.entity.report.ReportQueryParam;

/**
 * What the report tests share: the query of a report's default filter items with those a test
 * gives.
 */
final class ReportTests {

    private ReportTests() {
    }

    /** The query of the default items, then the given ones; a later item takes the place of an earlier one of its key. */
    static ReportQueryParam param(List<String> defaults, String... items) {
        Map<String, String> all = new LinkedHashMap<>();
        for (String item : Stream.concat(defaults.stream(), Arrays.stream(items)).toList()) {
            all.put(item.substring(0, item.indexOf('=')), item);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(RunReport.filter(all.values().toArray(new String[0])));
        return param;
    }
}
