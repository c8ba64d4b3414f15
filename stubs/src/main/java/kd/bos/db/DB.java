/*
 * Stand-in for the platform's database access (kd.bos.db): runs the SQL that the code writes, as
 * it is, on the stand-in database (StandInDatabase; every route reaches it) and gives the rows as
 * a data set. Field names are the column labels in lower case; field types follow the column
 * types (BIGINT Long, INT Integer, DECIMAL BigDecimal, TIMESTAMP Date, text String; flags stay the
 * stored '1'/'0' text). genLongId gives new unique ids.
 */
package kd.bos.db;

import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 12);

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Object> paramList = params == null ? Collections.emptyList() : Arrays.asList(params);
        return StandInDatabase.query(sql, paramList, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            String[] names = new String[count];
            DataType[] types = new DataType[count];
            for (int i = 0; i < count; i++) {
                names[i] = meta.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                types[i] = StandInValues.dataTypeOfJdbc(meta.getColumnType(i + 1));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = StandInValues.fromJdbc(rs.getObject(i + 1));
                }
                builder.append(row);
            }
            return builder.build();
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        return queryDataSet(algoKey, route, sqlBuilder.getSql(), sqlBuilder.getParams());
    }

    /** A new unique id; the name says what it is for. */
    public static long genLongId(String name) {
        return NEXT_ID.incrementAndGet();
    }
}
