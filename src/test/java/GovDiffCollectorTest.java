/*
 * Feeds hand-built rows into the difference collector and checks the sums it posts to its leaf,
 * parent and total data schemas. collector builds a query param for org 1 and a row meta of
 * amount, yearamount, diffitemid and, when orgs are shown, orgid; collect puts the two amounts
 * first and the ids after them, in that meta's order. sums looks up a schema's data with a
 * GroupKey made of a depth and then the group values, and renders the row as "amount/yearamount".
 * The item tree comes from the fixture loaded before all tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.StandInDatabase;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.report.govdiff.GovDiffCollector;
import kd.fi.gl.report.govdiff.GovDiffCollectorParam;
import kd.fi.gl.report.govdiff.GovDiffQueryParam;

/**
 * The difference collector's per-item sums over the items of govdiff/data.sql: root 1 > 2 (type 1,
 * not a leaf) > leaves 3 and 4 (type 1); leaf 5 (type 2) under 1. Type 1 (budget income) is taken
 * off at the root and in the total, and kept as it is everywhere else.
 */
class GovDiffCollectorTest {

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/govdiff/data.sql"));
    }

    private static GovDiffCollector collector(boolean showOrg) {
        GovDiffQueryParam param = new GovDiffQueryParam(RunReport.filter("org=bos_org:1", "showorg=" + showOrg),
                "gl_rpt_govdiff_sum");
        Field[] fields = {new Field("amount", DataType.BigDecimalType), new Field("yearamount", DataType.BigDecimalType),
                new Field("diffitemid", DataType.LongType), new Field("orgid", DataType.LongType)};
        // Without showOrg the orgid field is left out, so each row carries only the item id after
        // the two amounts.
        RowMeta diffItemMeta = new RowMeta(showOrg ? fields : new Field[]{fields[0], fields[1], fields[2]});
        // The account meta has a single long field; these tests only collect rows of the
        // difference-item meta.
        RowMeta accountMeta = new RowMeta(new Field[]{new Field("account", DataType.LongType)});
        return new GovDiffCollector(new GovDiffCollectorParam(param, diffItemMeta, accountMeta));
    }

    private static void collect(GovDiffCollector collector, String amount, String yearAmount, Object... ids) {
        // The row length is 2 plus the number of ids, e.g. ("10", "15", 3L, 1L) gives [10, 15, 3,
        // 1].
        Object[] row = new Object[2 + ids.length];
        row[0] = new BigDecimal(amount);
        row[1] = new BigDecimal(yearAmount);
        System.arraycopy(ids, 0, row, 2, ids.length);
        collector.collect(row);
    }

    /** The group's "amount/yearamount" in the schema, the key being the depth and the group values. */
    private static String sums(DataSchema schema, Object... key) {
        Object[] row = schema.getData().get(new GroupKey(key));
        // Returns null when the schema has no row for the key; stripTrailingZeros makes 10.00 read
        // as "10".
        return row == null ? null : ((BigDecimal) row[0]).stripTrailingZeros().toPlainString() + "/"
                + ((BigDecimal) row[1]).stripTrailingZeros().toPlainString();
    }

    @Test
    void sumsPerItem() {
        GovDiffCollector collector = collector(false);
        collect(collector, "10", "15", 3L);
        collect(collector, "6", "6", 4L);
        collect(collector, "7", "8", 5L);
        collect(collector, "4", "4", 2L);
        // Item 99 is not in the fixture's tree, so this row reaches none of the schemas.
        collect(collector, "100", "100", 99L);
        SumSchema sums = collector.getCollectorParam().getSumSchema();
        assertEquals("10/15", sums(sums.getLeafDataSchema(), 0, 3L));
        assertEquals("6/6", sums(sums.getLeafDataSchema(), 0, 4L));
        assertEquals("7/8", sums(sums.getLeafDataSchema(), 0, 5L));
        // a row on a parent item posts to that item and up, never as a leaf; an unknown item nowhere
        assertNull(sums(sums.getLeafDataSchema(), 0, 2L));
        // Only items 3, 4 and 5 are leaves, so the leaf schema holds three rows.
        assertEquals(3, sums.getLeafDataSchema().getData().size());
        // Item 2 sums its leaves and its own row: 10 + 6 + 4 = 20 and 15 + 6 + 4 = 25.
        assertEquals("20/25", sums(sums.getParentDataSchema(), 0, 2L));
        // At the root the type 1 item 2 is taken off and the type 2 leaf 5 kept: 7 - 20 = -13 and
        // 8 - 25 = -17.
        assertEquals("-13/-17", sums(sums.getParentDataSchema(), 0, 1L));
        assertEquals(2, sums.getParentDataSchema().getData().size());
        assertEquals("-13/-17", sums(sums.getTotalDataSchema(), 0));
    }

    @Test
    void sumsPerItemAndOrg() {
        GovDiffCollector collector = collector(true);
        collect(collector, "10", "15", 3L, 1L);
        collect(collector, "5", "5", 3L, 2L);
        collect(collector, "7", "8", 5L, 2L);
        DataSchema leaf = collector.getCollectorParam().getSumSchema().getLeafDataSchema();
        assertEquals("10/15", sums(leaf, 0, 3L, 1L));
        assertEquals("5/5", sums(leaf, 0, 3L, 2L));
        // At depth 1 the leaf schema's parent merges item 3 across orgs: 10 + 5 = 15 and 15 + 5 =
        // 20.
        assertEquals("15/20", sums(leaf.getParent(), 1, 3L));
        assertEquals("7/8", sums(leaf.getParent(), 1, 5L));
        SumSchema sums = collector.getCollectorParam().getSumSchema();
        assertEquals("15/20", sums(sums.getParentDataSchema(), 0, 2L));
        // The root again takes off item 2 and keeps leaf 5: 7 - 15 = -8 and 8 - 20 = -12.
        assertEquals("-8/-12", sums(sums.getParentDataSchema(), 0, 1L));
        assertEquals("-8/-12", sums(sums.getTotalDataSchema(), 0));
    }
}
