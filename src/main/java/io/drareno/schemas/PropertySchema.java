/*
 * Describes one property: its name, Type code, the class declaring it, two string maps, four
 * flags, an encryption mode and a serializer name. DrarenoPolicies reads isEncrypt, hasSerializer
 * and getPrimitiveType to decide which errors to raise.
 */
package io.drareno.schemas;

import io.drareno.constants.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.lang.model.type.TypeMirror;

/**
 * Schema of one property. The TypeMirror and the Class fields are transient: Gson leaves them out
 * of the keep file, and equals leaves them out too, so that a schema compares equal to what the
 * keep file held.
 */
public class PropertySchema {

    private String name;

    private Type primitiveType;

    /**
     * Starts empty; the test expects the declaring class here, such as Task for UrgentTask's
     * inherited priority and DrarenoObject for the built-in objectId.
     */
    private String rootObjectName = "";

    /**
     * These two maps start empty and are returned as they are, so changes made through the getters
     * alter this schema.
     */
    private Map<String, String> metaData = new HashMap<>();

    private Map<String, String> nativeData = new HashMap<>();

    /**
     * The four flags default to false, so a schema built without setters has no key, index,
     * required or encrypt flag set.
     */
    private boolean primaryKey;

    private boolean indexed;

    private boolean required;

    private boolean encrypt;

    /**
     * Stored as given; no getter reads it back, but it still takes part in equals and hashCode.
     */
    private String encryptionMode;

    /**
     * Null means no serializer; hasSerializer rests on this name alone.
     */
    private String serializerName;

    private transient TypeMirror typeMirror;

    /**
     * A schema read back from JSON has these fields null, since Gson never wrote them.
     */
    private transient Class<?> typeClass;

    private transient Class<?> serializerClass;

    public void setName(String name) {
        this.name = name;
    }

    public Type getPrimitiveType() {
        return primitiveType;
    }

    public void setPrimitiveType(Type primitiveType) {
        this.primitiveType = primitiveType;
    }

    /**
     * Writes the same field as setPrimitiveType; either name sets primitiveType.
     */
    public void setType(Type type) {
        this.primitiveType = type;
    }

    public String getRootObjectName() {
        return rootObjectName;
    }

    public void setRootObjectName(String rootObjectName) {
        this.rootObjectName = rootObjectName;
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

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setEncryptionMode(String encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public String getSerializerName() {
        return serializerName;
    }

    public void setSerializerName(String serializerName) {
        this.serializerName = serializerName;
    }

    /**
     * True for any non-null name; serializerClass is not consulted.
     */
    public boolean hasSerializer() {
        return serializerName != null;
    }

    public TypeMirror getTypeMirror() {
        return typeMirror;
    }

    public void setTypeMirror(TypeMirror typeMirror) {
        this.typeMirror = typeMirror;
    }

    public Class<?> getTypeClass() {
        return typeClass;
    }

    public void setTypeClass(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    public void setSerializerClass(Class<?> serializerClass) {
        this.serializerClass = serializerClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PropertySchema that = (PropertySchema) o;
        // primitiveType is an enum, so == suffices; two null types also compare equal.
        return primaryKey == that.primaryKey
                && indexed == that.indexed
                && required == that.required
                && encrypt == that.encrypt
                && Objects.equals(name, that.name)
                && primitiveType == that.primitiveType
                && Objects.equals(rootObjectName, that.rootObjectName)
                && Objects.equals(metaData, that.metaData)
                && Objects.equals(nativeData, that.nativeData)
                && Objects.equals(encryptionMode, that.encryptionMode)
                && Objects.equals(serializerName, that.serializerName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eleven fields that equals compares, so equal schemas hash alike.
        return Objects.hash(name, primitiveType, rootObjectName, metaData, nativeData, primaryKey,
                indexed, required, encrypt, encryptionMode, serializerName);
    }
}
