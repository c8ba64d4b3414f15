/*
 * Stand-in for the platform's entity metadata (kd.bos.entity): the type of an entry (child) row;
 * its table has fentryid as key, fid pointing to the owner and fseq.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
