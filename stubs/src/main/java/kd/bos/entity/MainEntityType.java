/*
 * Stand-in for the platform's entity metadata (kd.bos.entity): the type of a main entity (bill or
 * base data), read from src/main/resources/metadata/<name>.json.
 */
package kd.bos.entity;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }
}
