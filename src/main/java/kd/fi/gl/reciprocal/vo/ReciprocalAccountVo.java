package kd.fi.gl.reciprocal.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.fi.gl.common.Tuple;

/**
 * One version of a reciprocal account: its master id, the dates it is in force (start,
 * end) and the ids of its assist types (check items, bd_asstacttype). The assist set is the
 * version's own and may be changed by the caller.
 */
public class ReciprocalAccountVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long masterId;
    private final Tuple<Date, Date> dateInterval;
    private final Set<Long> assists;

    public ReciprocalAccountVo(Long masterId, Tuple<Date, Date> dateInterval, Set<Long> assists) {
        this.masterId = masterId;
        this.dateInterval = dateInterval;
        this.assists = assists;
    }

    public Long getMasterId() {
        return masterId;
    }

    /** The version's start date (item1) and end date (item2). */
    public Tuple<Date, Date> getDateInterval() {
        return dateInterval;
    }

    public Set<Long> getAssists() {
        return assists;
    }
}
