/*
 * Stand-in for the finance base-data module (kd.fi.bd): the common-assist groups of the books
 * (the common-assist tables, entity gl_comassisttable).
 */
package kd.fi.bd.interfaces.service.comassist;

import java.util.Collection;

import com.google.common.collect.Table;

import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;

public interface ICommonAssistService {

    /** The group of that id (as text); no id, or no such group, gives a group without assists. */
    CommonAssistGroup getGroup(String groupId);

    /** The group of each organisation's book of each book type (org, book type, group). */
    Table<Long, Long, CommonAssistGroup> batchGetGroup(Collection<Long> orgIds, Collection<Long> bookTypeIds,
            GroupOption option);
}
