/*
 * Provides ready-made ClassSchema objects for DrarenoUser and DrarenoGroup, together with their
 * qualified names. Each getter builds a new schema on every call: version 1, and one
 * PropertySchema per property carrying its Type, a primitive_type code and an owner_class in
 * metadata. Each schema also gets the class metadata orig_language "java" and store "default", and
 * the native data lazyLoading and autoSave, both "false". The two getters share no state.
 */
package io.drareno.processor.classes;

import io.drareno.constants.Type;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed schemas for the SDK's own DrarenoUser and DrarenoGroup, built by hand in the same shape the
 * processor produces for annotated classes.
 */
public class SDKDrarenoObjects {

    /**
     * A new mutable list on every call, with the user class first and the group class second.
     */
    public static List<String> staticClassNames() {
        List<String> list = new ArrayList<>();
        list.add("io.drareno.permissions.DrarenoUser");
        list.add("io.drareno.permissions.DrarenoGroup");
        return list;
    }

    /**
     * DrarenoUser: name and secret are its own; the rest come from DrarenoObject.
     */
    public static ClassSchema getDrarenoUser() {
        // A fresh schema on every call, so a caller can change it without affecting the next
        // caller.
        ClassSchema classesSchema = new ClassSchema();

        // The version is fixed at 1 here rather than computed by the processor's VersionsBuilder.
        classesSchema.setVersion(1);

        PropertySchema propertySchema = new PropertySchema();
        // Each property's "primitive_type" metadata carries the code of its type; change both
        // together.
        propertySchema.setType(Type.STRING);
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoUser");
        // Each property's name matches the key it is added under.
        propertySchema.setName("name");
        classesSchema.addPropertySchema("name", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.STRING);
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setName("metaData");
        classesSchema.addPropertySchema("metaData", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.STRING);
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoUser");
        propertySchema.setName("secret");
        classesSchema.addPropertySchema("secret", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.STRING);
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        // objectId is the primary key, as in the processor's completed schemas.
        propertySchema.setPrimaryKey(true);
        propertySchema.setName("objectId");
        classesSchema.addPropertySchema("objectId", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.LONG);
        propertySchema.setRootObjectName("DrarenoObject");
        // The codes used in this getter are the same as those used in getDrarenoGroup for the same
        // Type.
        propertySchema.addMetaData("primitive_type", "4");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setName("timestamp");
        classesSchema.addPropertySchema("timestamp", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.STRING);
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setName("owner");
        classesSchema.addPropertySchema("owner", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.INT);
        propertySchema.addMetaData("primitive_type", "3");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setName("permission");
        classesSchema.addPropertySchema("permission", propertySchema);

        // This is class-level metadata, separate from the per-property metadata above.
        classesSchema.addMetaData("orig_language", "java");
        classesSchema.addMetaData("store", "default");

        // These are string values, in the form the processor reads with Boolean.parseBoolean, so
        // "false" marks the class as neither lazy-loading nor auto-saving.
        classesSchema.addNativeData("lazyLoading", "false");
        classesSchema.addNativeData("autoSave", "false");

        // The name is set after all properties have been added; no property refers to it.
        classesSchema.setName("DrarenoUser");

        return classesSchema;
    }

    /**
     * DrarenoGroup: name and members are its own; the rest carry DrarenoObject as owner_class.
     */
    public static ClassSchema getDrarenoGroup() {
        // Same build steps as getDrarenoUser, but the properties are added in a different order.
        ClassSchema classesSchema = new ClassSchema();

        classesSchema.setVersion(1);

        PropertySchema propertySchema = new PropertySchema();
        propertySchema.setType(Type.STRING);
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setName("metaData");
        classesSchema.addPropertySchema("metaData", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.STRING);
        // name is the only property here whose root object and owner class are the class itself.
        propertySchema.setRootObjectName("DrarenoGroup");
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoGroup");
        propertySchema.setName("name");
        classesSchema.addPropertySchema("name", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.STRING);
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setName("owner");
        classesSchema.addPropertySchema("owner", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.INT);
        propertySchema.addMetaData("primitive_type", "3");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setName("permission");
        classesSchema.addPropertySchema("permission", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.STRING);
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.addMetaData("primitive_type", "11");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setPrimaryKey(true);
        propertySchema.setName("objectId");
        classesSchema.addPropertySchema("objectId", propertySchema);

        propertySchema = new PropertySchema();
        // members records only the raw List class as typeClass, with Type.UNKNOWN and a code of
        // its own; no element type is stored.
        propertySchema.setTypeClass(List.class);
        propertySchema.setType(Type.UNKNOWN);
        propertySchema.addMetaData("primitive_type", "32");
        propertySchema.addMetaData("owner_class", "DrarenoGroup");
        propertySchema.setName("members");
        classesSchema.addPropertySchema("members", propertySchema);

        propertySchema = new PropertySchema();
        propertySchema.setType(Type.LONG);
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.addMetaData("primitive_type", "4");
        propertySchema.addMetaData("owner_class", "DrarenoObject");
        propertySchema.setName("timestamp");
        classesSchema.addPropertySchema("timestamp", propertySchema);

        // This class metadata is the same as for DrarenoUser.
        classesSchema.addMetaData("orig_language", "java");
        classesSchema.addMetaData("store", "default");

        classesSchema.addNativeData("lazyLoading", "false");
        classesSchema.addNativeData("autoSave", "false");

        classesSchema.setName("DrarenoGroup");

        return classesSchema;
    }
}
