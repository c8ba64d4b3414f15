/*
 * Stand-in for the platform's metadata service: reads the entity metadata files that the stand-in
 * store is built from, one JSON file per entity under metadata/ on the classpath
 * (src/main/resources/metadata/<entity>.json):
 *
 *   {"name": "bd_period", "table": "t_bd_period", "kind": "basedata",
 *    "properties": [{"name": "number", "type": "string"},
 *                   {"name": "periodtype", "type": "ref", "entity": "bd_periodtype"}],
 *    "entries": [{"name": "...", "table": "...", "properties": [...]}]}
 *
 * Property types: long, int, string, decimal, boolean, date, datetime, ref (needs "entity"), flex
 * (an assist-dimension property, see FlexProp; "entity" names its value entity). The column is
 * f<name> (f<name>id for a ref or flex) unless "column" names it; the table is t_<entity> unless
 * "table" names it. Every entity has the key "id" (column fid); every entry row has "id" (fentryid),
 * "seq" (fseq) and the column fid pointing to its owner. The key is a long unless the file says
 * "pkType": "string"; a reference's column has the type of the referenced key. "kind": "basedata" gives a
 * BasedataEntityType, anything else a MainEntityType; a base-data file may name its
 * "nameProperty", "numberProperty" and "masteridProperty" (defaults: name, number, masterid when
 * present). Keys not listed here are ignored.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.VarcharProp;

public final class StandInMetadataReader {

    /** The classpath folder of the metadata files. */
    public static final String FOLDER = "metadata";

    private StandInMetadataReader() {
    }

    /** The names of all entities that have a metadata file, sorted. */
    public static Set<String> entityNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> folders = classLoader().getResources(FOLDER);
            while (folders.hasMoreElements()) {
                URL url = folders.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(url.toURI()), "*.json")) {
                        for (Path file : files) {
                            names.add(stripJson(file.getFileName().toString()));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entryName = entries.nextElement().getName();
                        if (entryName.startsWith(FOLDER + "/") && entryName.endsWith(".json")
                                && entryName.indexOf('/', FOLDER.length() + 1) < 0) {
                            names.add(stripJson(entryName.substring(FOLDER.length() + 1)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list entity metadata", e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot list entity metadata", e);
        }
        return names;
    }

    /** Reads the metadata file of that entity; a missing file fails. */
    public static MainEntityType read(String entityName) {
        String resource = FOLDER + "/" + entityName + ".json";
        JSONObject json;
        try (InputStream in = classLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + entityName + " (" + resource + ")");
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + resource, e);
        }
        String name = json.getString("name");
        if (name == null || !name.equalsIgnoreCase(entityName)) {
            throw new IllegalArgumentException(resource + " names entity " + name);
        }
        MainEntityType type = "basedata".equals(json.getString("kind"))
                ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
        if (type instanceof BasedataEntityType) {
            BasedataEntityType basedata = (BasedataEntityType) type;
            if (json.containsKey("nameProperty")) {
                basedata.setNameProperty(json.getString("nameProperty"));
            }
            if (json.containsKey("numberProperty")) {
                basedata.setNumberProperty(json.getString("numberProperty"));
            }
            if (json.containsKey("masteridProperty")) {
                basedata.setMasteridPropName(json.getString("masteridProperty"));
            }
        }
        String table = json.getString("table");
        type.setAlias(table == null ? "t_" + entityName : table);
        type.registerPrimaryKey("string".equals(json.getString("pkType")) ? new VarcharProp("id", "fid")
                : new DynamicProperty("id", Long.class, "fid", "long"));
        readProperties(type, json.getJSONArray("properties"), resource);
        JSONArray entries = json.getJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String entryName = entry.getString("name");
                EntryType entryType = new EntryType(entryName);
                String entryTable = entry.getString("table");
                entryType.setAlias(entryTable == null ? type.getAlias() + entryName : entryTable);
                entryType.setParent(type);
                entryType.registerPrimaryKey(new DynamicProperty("id", Long.class, "fentryid", "long"));
                entryType.registerProperty(new DynamicProperty("seq", Integer.class, "fseq", "int"));
                readProperties(entryType, entry.getJSONArray("properties"), resource);
                type.registerProperty(new EntryProp(entryName, entryType));
            }
        }
        return type;
    }

    private static void readProperties(DynamicObjectType type, JSONArray properties, String resource) {
        if (properties == null) {
            return;
        }
        for (int i = 0; i < properties.size(); i++) {
            JSONObject property = properties.getJSONObject(i);
            String name = property.getString("name").toLowerCase(Locale.ROOT);
            String storeType = property.getString("type").toLowerCase(Locale.ROOT);
            String column = property.getString("column");
            if ("ref".equals(storeType)) {
                String entity = property.getString("entity");
                if (entity == null) {
                    throw new IllegalArgumentException(resource + ": reference " + name + " names no entity");
                }
                type.registerProperty(new BasedataProp(name, column == null ? "f" + name + "id" : column, entity));
                continue;
            }
            if ("flex".equals(storeType)) {
                String entity = property.getString("entity");
                if (entity == null) {
                    throw new IllegalArgumentException(resource + ": flex property " + name + " names no value entity");
                }
                type.registerProperty(new FlexProp(name, column == null ? "f" + name + "id" : column, entity));
                continue;
            }
            String col = column == null ? "f" + name : column;
            switch (storeType) {
                case "string":
                    type.registerProperty(new VarcharProp(name, col));
                    break;
                case "long":
                    type.registerProperty(new DynamicProperty(name, Long.class, col, storeType));
                    break;
                case "int":
                    type.registerProperty(new DynamicProperty(name, Integer.class, col, storeType));
                    break;
                case "decimal":
                    type.registerProperty(new DynamicProperty(name, BigDecimal.class, col, storeType));
                    break;
                case "boolean":
                    type.registerProperty(new DynamicProperty(name, Boolean.class, col, storeType));
                    break;
                case "date":
                case "datetime":
                    type.registerProperty(new DynamicProperty(name, Date.class, col, storeType));
                    break;
                default:
                    throw new IllegalArgumentException(resource + ": property " + name + " has unknown type " + storeType);
            }
        }
    }

    private static String stripJson(String fileName) {
        return fileName.substring(0, fileName.length() - ".json".length());
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : StandInMetadataReader.class.getClassLoader();
    }
}
