/*
 * Stand-in for the finance base-data module (kd.fi.bd): the common-assist groups of the books
 * (entity bd_commonassistgroup).
 */
package kd.fi.bd.interfaces.service.comassist;

import java.util.Collection;

import kd.fi.bd.business.service.comassist.CommonAssistGroup;

public interface ICommonAssistService {

    /** The group of that id (as text); no id, or no such group, gives a group without assists. */
    CommonAssistGroup getGroup(String groupId);

    /** The common assists of the organisations' books of the book type, by position. */
    CommonAssistGroup getGroup(Collection<Long> orgIds, long bookTypeId);
}
