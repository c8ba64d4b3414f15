/*
 * Stand-in for the platform's entity metadata (kd.bos.entity): the type of a base-data entity
 * (metadata file with "kind": "basedata"). Its name and number properties are "name" and
 * "number" unless the file names others ("nameProperty", "numberProperty"); its master-id
 * property is "masterid" when the entity has one ("masteridProperty" names another), else empty.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private String nameProperty = "name";
    private String numberProperty = "number";
    private String masteridPropName;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    /** The master-id property's name, or "" when versions of the entity share no master id. */
    public String getMasteridPropName() {
        if (masteridPropName != null) {
            return masteridPropName;
        }
        return getProperty("masterid") != null ? "masterid" : "";
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }
}
