/*
 * Stand-in for the finance base-data module (kd.fi.bd): the common-assist groups of the books
 * (the common-assist tables, entity gl_comassisttable).
 */
package kd.fi.bd.interfaces.service.comassist;

import kd.fi.bd.business.service.comassist.CommonAssistGroup;

public interface ICommonAssistService {

    /** The group of that id (as text); no id, or no such group, gives a group without assists. */
    CommonAssistGroup getGroup(String groupId);
}
