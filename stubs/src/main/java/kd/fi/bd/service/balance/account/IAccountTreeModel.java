/*
 * Stand-in for the finance base-data module (kd.fi.bd): the accounts a balance query reads, as a
 * tree. Each row of getAccountTreeData is one account of one organisation: id, master id, parent
 * id (0 for a top account), organisation id, number, name, level, leaf flag and direction (1 debit,
 * -1 credit), in that order.
 */
package kd.fi.bd.service.balance.account;

import java.util.List;
import java.util.Set;

public interface IAccountTreeModel {

    /** The ids of the accounts that pass the query's account filters. */
    Set<Long> getFilterAccountIds();

    List<Object[]> getAccountTreeData();
}
