/*
 * Turns one annotated class element into a ClassSchema during annotation processing.
 * buildClassSchema first collects a PropertySchema for each declared field through
 * buildPropertySchema, then reads the DrarenoClass annotation for store, version and loading
 * flags, records the superclass name and runs DrarenoPolicies over the result. Field types are
 * resolved through TypeMirrors, but a field with a Serializer annotation is typed by its
 * serializer's deserialize parameter, after its serialize parameter is checked against the
 * declared type. Store names accumulate across calls on one instance, while the ignored-field list
 * is reset by each buildClassSchema call, so getIgnoredProperties reflects only the most recent
 * class.
 */
package io.drareno.processor.mediator;

import io.drareno.annotations.Encrypt;
import io.drareno.annotations.DrarenoClass;
import io.drareno.annotations.Ignore;
import io.drareno.annotations.Indexed;
import io.drareno.annotations.PrimaryKey;
import io.drareno.annotations.Required;
import io.drareno.annotations.Serializer;
import io.drareno.constants.Type;
import io.drareno.processor.policies.DrarenoAdaptiveErrors;
import io.drareno.processor.policies.DrarenoPolicies;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

/**
 * Builds drareno schemas from annotated classes; one instance is meant to span many classes, since
 * store names accumulate across calls.
 */
public class SchemasBuilder {

    private Types typeUtils;

    private Elements elementUtils;

    private TypeMirrors typeMirrors;

    /**
     * Starts with "default" and gains each new store name seen, skipping duplicates, so first-seen
     * order is kept.
     */
    private List<String> storeNames = new ArrayList<>();

    /**
     * Holds the names of fields marked Ignore in the class most recently passed to
     * buildClassSchema.
     */
    private List<String> ignoredProperties = new ArrayList<>();

    private SchemasBuilder(){}

    public SchemasBuilder(ProcessingEnvironment processingEnv) {
        typeUtils = processingEnv.getTypeUtils();
        elementUtils = processingEnv.getElementUtils();
        typeMirrors = new TypeMirrors(typeUtils, processingEnv.getElementUtils());
        // Seeds the list so "default" is present even when no processed class names a store.
        storeNames.add("default");
        ignoredProperties = new ArrayList<>();
    }

    /**
     * Build the schema of the class to decorate.
     *
     * @param classElement - element of the class
     * @return class schema
     */
    public ClassSchema buildClassSchema(Element classElement) {
        // Reset for each class, so ignored names from an earlier class do not carry over.
        ignoredProperties = new ArrayList<>();
        ClassSchema classSchema = new ClassSchema();

        // Property schemas
        classSchema.setPropertySchemas(buildPropertySchemas(classElement));

        // Metadata
        classSchema.addMetaData("orig_language", "java");

        // Store name
        DrarenoClass drarenoClassAnnotation = classElement.getAnnotation(DrarenoClass.class);
        if(drarenoClassAnnotation != null) {
            if (drarenoClassAnnotation.ignore()) {
                // Fields have already been scanned at this point, so ignoredProperties holds this
                // class's ignored names even though no schema is returned; callers must expect
                // null here.
                return null;
            }
            String storeName = drarenoClassAnnotation.store();
            classSchema.addMetaData("store", storeName);
            // The contains check keeps each name once, e.g. two classes on store "a" leave the
            // list as [default, a].
            if(!storeNames.contains(storeName)) {
                storeNames.add(storeName);
            }
            int version = drarenoClassAnnotation.version();
            classSchema.setVersion(version);
            classSchema.addNativeData("lazyLoading",
                    String.valueOf(drarenoClassAnnotation.lazyLoading()));
            classSchema.addNativeData("autoSave",
                    String.valueOf(drarenoClassAnnotation.autoSave()));
        }

        // Super class
        TypeElement classTypeElement = (TypeElement) classElement;
        // Only the simple name of the direct superclass is recorded below, so its package is not
        // kept.
        Element superClass = getSuperClass(classTypeElement);
        classSchema.addNativeData("superClass", superClass.getSimpleName().toString());

        // Checks general error
        DrarenoPolicies policies = new DrarenoPolicies();
        // Policies run last so they see the finished schema, including the metadata and native
        // data set above.
        policies.checkPolicies(classSchema, classTypeElement.getSimpleName().toString());

        return classSchema;
    }

    /**
     * Returns the same list this builder keeps adding to, not a copy.
     */
    public List<String> getStoreNames() {
        return storeNames;
    }

    private Map<String, PropertySchema> buildPropertySchemas(Element classElement) {
        Map<String, PropertySchema> propertySchemas = new HashMap<>();
        propertySchemas.putAll(buildPropertySchema(classElement));
        return propertySchemas;
    }

    public Element getSuperClass(TypeElement classType) {
        return typeUtils.asElement(classType.getSuperclass());
    }

    /**
     * Only FIELD elements become properties; methods, constructors and nested types are skipped,
     * and inherited fields are not visited because getEnclosedElements lists only members declared
     * in this class.
     */
    private Map<String, PropertySchema> buildPropertySchema(Element classElement) {
        Map<String, PropertySchema> propertySchemas = new HashMap<>();
        TypeElement typeElement = (TypeElement)classElement;

        for(Element enclosedElement : classElement.getEnclosedElements()) {
            ElementKind elementKind = enclosedElement.getKind();
            if (elementKind.equals(ElementKind.FIELD)) {
                VariableElement variableElement = (VariableElement) enclosedElement;
                String fieldName = variableElement.getSimpleName().toString();

                // Ignored properties
                if(variableElement.getAnnotation(Ignore.class) != null) {
                    ignoredProperties.add(fieldName);
                    continue;
                }

                // Property schema
                PropertySchema propertySchema = new PropertySchema();

                // Index
                if (variableElement.getAnnotation(Indexed.class) != null) {
                    propertySchema.setIndexed(true);
                }

                // Primary key
                if ((variableElement.getAnnotation(PrimaryKey.class) != null)) {
                    // PrimaryKey and Required are exclusive here: a field carrying both is marked
                    // only as primary key.
                    propertySchema.setPrimaryKey(true);
                } else if ((variableElement.getAnnotation(Required.class) != null)) {
                    propertySchema.setRequired(true);
                }

                // Encryption
                Encrypt encryptAnnotation = variableElement.getAnnotation(Encrypt.class);
                if (encryptAnnotation != null) {
                    propertySchema.setEncrypt(true);
                    // The annotation's value becomes the encryption mode stored on the property.
                    String type = encryptAnnotation.value();
                    if(type != null) {
                        propertySchema.setEncryptionMode(type);
                    }
                }

                // Type
                TypeMirror fieldType = variableElement.asType();
                Serializer serializer = variableElement.getAnnotation(Serializer.class);
                if (serializer != null) {
                    String serializerName = getSerializerAnnotationNameValue(enclosedElement);
                    propertySchema.setSerializerName(serializerName);
                    // The declared type is kept as the type mirror, while fieldType is then
                    // replaced by the serializer's stored type so the classification below works
                    // on the stored form.
                    propertySchema.setTypeMirror(fieldType);
                    TypeMirror declaredType = fieldType;
                    fieldType = getSerializerType(serializerName);
                    // Compare input type from serializer with property type
                    TypeMirror serializerInputType = getSerializerInputType(serializerName);
                    // Compared by string form, so a serializer taking java.util.Date on a
                    // java.util.Date field passes; a null input type, from a type variable or
                    // primitive parameter, skips the check.
                    if (serializerInputType != null && !serializerInputType.toString().equals(declaredType.toString())) {
                        DrarenoAdaptiveErrors.SERIALIZER_WRONG_INPUT_TYPE(
                                serializerName,
                                typeElement.getQualifiedName().toString(),
                                fieldName,
                                declaredType,
                                serializerInputType);
                    }
                }

                // Wrapper types such as java.lang.Integer are matched by name and sent to the else
                // branch as UNKNOWN with their mirror kept, so they never reach
                // typeMirrorToPrimitiveType.
                if(!(fieldType.toString().equals(Integer.class.getName())
                        || fieldType.toString().equals(Double.class.getName())
                        || fieldType.toString().equals(Float.class.getName())
                        || fieldType.toString().equals(Short.class.getName())
                        || fieldType.toString().equals(Long.class.getName())
                        || fieldType.toString().equals(Character.class.getName())
                        || fieldType.toString().equals(Boolean.class.getName())
                        || fieldType.toString().equals(Byte.class.getName()))
                ) {
                    Type type = typeMirrors.typeMirrorToPrimitiveType(fieldType);
                    // UNKNOWN types keep their mirror so later stages can still see the real type;
                    // for a serialized field this replaces the declared type stored earlier with
                    // the serializer type.
                    if (type == Type.UNKNOWN) {
                        propertySchema.setTypeMirror(fieldType);
                    }
                    propertySchema.setType(type);
                } else {
                    propertySchema.setTypeMirror(fieldType);
                    propertySchema.setType(Type.UNKNOWN);
                }

                // Root object name
                propertySchema.setRootObjectName(typeElement.getSimpleName().toString());

                // Modifier
                Modifier accessModifier = null;
                // If several access modifiers were listed, the last one iterated wins; a
                // package-private field leaves accessModifier null.
                for (Modifier modifier : variableElement.getModifiers()) {
                    if (modifier == Modifier.PRIVATE) {
                        accessModifier = modifier;
                    } else if (modifier == Modifier.PUBLIC) {
                        accessModifier = modifier;
                    } else if (modifier == Modifier.PROTECTED) {
                        accessModifier = modifier;
                    }
                }
                // Only public or protected are recorded, so private and package-private fields get
                // no modifier entry.
                if (accessModifier != null && accessModifier != Modifier.PRIVATE) {
                    propertySchema.addNativeData("modifier", accessModifier.toString());
                }

                // Keyed by field name, which is unique among a class's declared fields, so no
                // entry is overwritten.
                propertySchemas.put(fieldName, propertySchema);
            }
        }

        return propertySchemas;
    }

    /**
     * Get the type of the parameter deserialize() method.
     */
    public TypeMirror getSerializerType(String serializerName) {
        // Looks the serializer up by qualified name and scans all its members, inherited ones
        // included, for a method named deserialize; the first match's first parameter type is
        // returned, or null when none matches.
        TypeMirror serializerMirror = elementUtils.getTypeElement(serializerName).asType();
        TypeElement serializerMirrorElement = (TypeElement)typeUtils.asElement(serializerMirror);
        List<? extends Element> elementMembers = elementUtils.getAllMembers(serializerMirrorElement);
        List<ExecutableElement> elementMethods = ElementFilter.methodsIn(elementMembers);
        for(ExecutableElement methodElement : elementMethods) {
            if(methodElement.getSimpleName().toString().equals("deserialize")){
                List<? extends VariableElement> parameters = methodElement.getParameters();
                return parameters.get(0).asType();
            }
        }

        return null;
    }

    /**
     * Get the type of the parameter serialize() method.
     * Returns null if the parameter type doesn't contain "." i.e. T
     */
    public TypeMirror getSerializerInputType(String serializerName) {
        TypeMirror serializerMirror = elementUtils.getTypeElement(serializerName).asType();
        TypeElement serializerMirrorElement = (TypeElement)typeUtils.asElement(serializerMirror);
        List<? extends Element> elementMembers = elementUtils.getAllMembers(serializerMirrorElement);
        List<ExecutableElement> elementMethods = ElementFilter.methodsIn(elementMembers);
        for(ExecutableElement methodElement : elementMethods) {
            if(methodElement.getSimpleName().toString().equals("serialize")){
                List<? extends VariableElement> parameters = methodElement.getParameters();
                TypeMirror typeMirror = parameters.get(0).asType();
                // A dot marks a qualified name such as java.lang.String; a bare type variable like
                // T or a primitive like int has none and yields null, which turns off the input
                // check in buildPropertySchema.
                if (typeMirror.toString().contains(".")) {
                    return typeMirror;
                }
                return null;
            }
        }

        return null;
    }

    /**
     * Get the value of the annotation Serializer
     */
    public String getSerializerAnnotationNameValue(Element enclosedElement) {
        // Reads the annotation through mirrors because its value is a class, and reading a Class
        // member through getAnnotation throws MirroredTypeException during processing.
        Element serializerAnnotationElement = elementUtils.getTypeElement(Serializer.class.getName());
        TypeMirror serializerAnnotationType = serializerAnnotationElement.asType();
        AnnotationValue serializerValue = null;
        while (serializerValue == null && enclosedElement != null) {
            for (AnnotationMirror am : enclosedElement.getAnnotationMirrors()) {
                // Only the Serializer annotation is inspected; its "value" member holds the
                // serializer class.
                if (am.getAnnotationType().equals(serializerAnnotationType)) {
                    for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : am.getElementValues().entrySet()) {
                        if ("value".equals(entry.getKey().getSimpleName().toString())) {
                            serializerValue = entry.getValue();
                            break;
                        }
                    }
                }
            }
        }

        // Strip the trailing ".class"
        String value = String.valueOf(serializerValue);
        // The value prints as a class literal, e.g. my.pkg.DateSerializer.class; dropping the last
        // six characters, the length of ".class", leaves my.pkg.DateSerializer for getTypeElement.
        value = value.substring(0, value.length()-6);
        return value;
    }

    /**
     * Returns the live list, which is replaced on the next buildClassSchema call.
     */
    public List<String> getIgnoredProperties() {
        return ignoredProperties;
    }
}
