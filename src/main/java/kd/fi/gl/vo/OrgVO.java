package kd.fi.gl.vo;

import java.io.Serializable;

/**
 * An organisation as a report's org tree shows it: id, number and name.
 */
public class OrgVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;

    public OrgVO(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
