/*
 * The data type of the nodes of an account roll-up tree (AccIDSumUpTree), whose nodes carry no
 * data of their own: the rows live in AccTreeData.
 */
package kd.fi.gl.report.assistbalance;

public final class PlaceHolder {

    private PlaceHolder() {
    }
}
