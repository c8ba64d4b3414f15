package kd.fi.gl.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An exchange rate into a target currency: its value, whether amounts are multiplied by it
 * (direct) or divided by it, and the target currency's amount precision.
 */
public class RateBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BigDecimal rateVal;
    private final boolean direct;
    private final int precision;

    public RateBean(BigDecimal rateVal, boolean direct, int precision) {
        this.rateVal = rateVal;
        this.direct = direct;
        this.precision = precision;
    }

    public BigDecimal getRateVal() {
        return rateVal;
    }

    public boolean isDirect() {
        return direct;
    }

    public int getPrecision() {
        return precision;
    }
}
