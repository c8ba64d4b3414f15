/*
 * Stand-in for the finance base-data module (kd.fi.bd): the properties of the account entity
 * (bd_accountview) the reports read, by which they select and read account rows.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.property.Prop;

public class AccountSchema {

    private static final String ENTITY = "bd_accountview";

    public final Prop id = new Prop(ENTITY, "id");
    public final Prop masterID = new Prop(ENTITY, "masterid");
    public final Prop number = new Prop(ENTITY, "number");
    public final Prop longNum = new Prop(ENTITY, "longnumber");
    public final Prop isAssist = new Prop(ENTITY, "isassist");
    public final Prop dc = new Prop(ENTITY, "dc");
    public final Prop isLeaf = new Prop(ENTITY, "isleaf");
    public final Prop level = new Prop(ENTITY, "level");
    public final Prop isQty = new Prop(ENTITY, "isqty");
}
