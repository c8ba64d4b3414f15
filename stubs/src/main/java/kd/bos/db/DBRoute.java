/*
 * Stand-in for the platform's database routing (kd.bos.db): names the database a statement is for.
 * The stand-in has one database, so every route reaches StandInDatabase.
 */
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private DBRoute() {
    }

    /** The route of that database; the stand-in has one database behind every route. */
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
