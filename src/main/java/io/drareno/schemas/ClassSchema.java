/*
 * Collects a class's name, version and four maps; the add methods write into the maps in place,
 * and equals and hashCode span every field, so a rebuilt schema can be compared with one read
 * back.
 */
package io.drareno.schemas;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Schema of one model class: its properties by name, metadata such as the store, and native data
 * such as the lazyLoading and autoSave flags. The processor keeps it in its keep file with Gson.
 */
public class ClassSchema {

    private String name;

    private int version;

    /**
     * Keyed by property name; adding the same name again replaces the earlier schema.
     */
    private Map<String, PropertySchema> propertySchemas = new HashMap<>();

    private Map<String, String> metaData = new HashMap<>();

    private Map<String, String> nativeData = new HashMap<>();

    /**
     * Values are Objects, so equality depends on each value's own equals.
     */
    private Map<String, Object> attributes = new HashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Map<String, PropertySchema> getPropertySchemas() {
        return propertySchemas;
    }

    /**
     * Swaps in the given map itself, so later addPropertySchema calls write into the caller's map.
     */
    public void setPropertySchemas(Map<String, PropertySchema> propertySchemas) {
        this.propertySchemas = propertySchemas;
    }

    public void addPropertySchema(String name, PropertySchema propertySchema) {
        propertySchemas.put(name, propertySchema);
    }

    /**
     * putAll overwrites entries whose names already exist.
     */
    public void addPropertySchemas(Map<String, PropertySchema> propertySchemas) {
        this.propertySchemas.putAll(propertySchemas);
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public void addMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public Map<String, String> getNativeData() {
        return nativeData;
    }

    public void addNativeData(String key, String value) {
        nativeData.put(key, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void addAttributes(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ClassSchema that = (ClassSchema) o;
        // Name takes part even though it has no getter, so schemas that differ only in name are
        // unequal.
        return version == that.version
                && Objects.equals(name, that.name)
                && Objects.equals(propertySchemas, that.propertySchemas)
                && Objects.equals(metaData, that.metaData)
                && Objects.equals(nativeData, that.nativeData)
                && Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping equal schemas at equal hash
        // codes.
        return Objects.hash(name, version, propertySchemas, metaData, nativeData, attributes);
    }
}
