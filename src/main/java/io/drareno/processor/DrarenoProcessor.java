/*
 * An annotation processor that, in the first round of a build, turns each @DrarenoClass class into
 * a schema and generates from those schemas a versions class, one proxy per class and a mediator
 * class. The first pass over the annotated elements builds schemas with SchemasBuilder and feeds
 * them to VersionsBuilder. completeClassSchemas then folds inherited and base properties into each
 * schema. The second pass walks each class's syntax tree with CodeAnalyzerTreeVisitor and
 * DrarenoCodeParser to generate its proxy. Finally, the uncompleted schemas and the versions go to
 * DrarenoProcessorKeeper and are saved. init must run before process, since it sets up the logger
 * and the Trees instance the second pass depends on.
 */
package io.drareno.processor;

import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import io.drareno.annotations.AnnotationProcessor;
import io.drareno.annotations.DrarenoClass;
import io.drareno.constants.Debug;
import io.drareno.constants.Type;
import io.drareno.processor.mediator.DrarenoMediatorClassBuilder;
import io.drareno.processor.mediator.SchemasBuilder;
import io.drareno.processor.proxy.CodeAnalyzerTreeVisitor;
import io.drareno.processor.proxy.DrarenoProxyClassBuilder;
import io.drareno.processor.proxy.model.JavaClassInfo;
import io.drareno.processor.proxy.model.MethodInfo;
import io.drareno.processor.proxy.parser.DrarenoCodeParser;
import io.drareno.processor.util.DrarenoProcessorJsonConverter;
import io.drareno.processor.util.DrarenoProcessorKeeper;
import io.drareno.processor.util.DrarenoProcessorKeeperConstants;
import io.drareno.processor.util.DrarenoProcessorLogger;
import io.drareno.processor.versions.DrarenoVersionsClassBuilder;
import io.drareno.processor.versions.VersionsBuilder;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes("io.drareno.annotations.DrarenoClass")
public class DrarenoProcessor extends AbstractProcessor {

    /**
     * Source-tree access created in init; the second pass uses it to get each class's TreePath for
     * the visitor.
     */
    private Trees trees;
    /**
     * Set at the start of the first process call, before the disabled check and before any work. A
     * build whose first round was disabled or threw therefore still returns true in every later
     * round and never retries.
     */
    private boolean processed;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        // Fills the protected field inherited from AbstractProcessor, which process hands to every
        // builder it creates.
        this.processingEnv = processingEnv;
        DrarenoProcessorLogger.init(processingEnv);
        trees = Trees.instance(processingEnv);
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        try {

            // The generated classes and the keep file can be created once a build, so only the first
            // round is processed. The later rounds, started by the generated sources, still claim
            // @DrarenoClass, which the proxies inherit.
            if (processed) {
                return true;
            }
            processed = true;

            // Returning false here leaves @DrarenoClass unclaimed and generates nothing in this
            // build.
            if (checkAnnotationProcessorDisabled(roundEnv)) {
                return false;
            }

            SchemasBuilder schemasBuilder = new SchemasBuilder(processingEnv);
            // Keyed by simple class name, not qualified name; the second pass and
            // completeClassSchemas both look schemas up by that key.
            Map<String, ClassSchema> classSchemas = new HashMap<>();
            List<String> classes = new ArrayList<>();
            List<String> lazyLoadingClasses = new ArrayList<>();
            List<String> autoSaveClasses = new ArrayList<>();
            // Qualified class name to the properties SchemasBuilder reports as ignored, read
            // directly after buildClassSchema for that class.
            Map<String, List<String>> ignoredProperties = new HashMap<>();

            VersionsBuilder versionsBuilder = new VersionsBuilder(processingEnv);

            Set<? extends Element> elementsAnnotatedWith = roundEnv.getElementsAnnotatedWith(DrarenoClass.class);

            for (Element classElement : elementsAnnotatedWith) {
                if (classElement.getKind() == ElementKind.CLASS) {
                    TypeElement typeElement = (TypeElement) classElement;
                    // Classes whose simple name ends in DrarenoProxy get no schema, version or
                    // mediator entry.
                    if (typeElement.getSimpleName().toString().endsWith("DrarenoProxy")) {
                        continue;
                    }
                    String className = typeElement.getQualifiedName().toString();
                    // Compared against the qualified name, so only a DrarenoObject in the unnamed
                    // package matches.
                    if (className.equals("DrarenoObject")) {
                        continue;
                    }
                    // A null schema drops the class from everything below: no list entry, no
                    // version, no proxy and no mediator entry.
                    ClassSchema classSchema = schemasBuilder.buildClassSchema(classElement);
                    if (classSchema == null) {
                        continue;
                    }
                    ignoredProperties.put(className, schemasBuilder.getIgnoredProperties());
                    classes.add(className);

                    // Native data is string-valued; only a value Boolean.parseBoolean accepts as
                    // true, in any letter case, puts the class in the list.
                    String s = classSchema.getNativeData().get("lazyLoading");
                    if (s != null && Boolean.parseBoolean(s)) {
                        lazyLoadingClasses.add(className);
                    }

                    s = classSchema.getNativeData().get("autoSave");
                    if (s != null && Boolean.parseBoolean(s)) {
                        autoSaveClasses.add(className);
                    }

                    classSchemas.put(typeElement.getSimpleName().toString(), classSchema);
                    versionsBuilder.add(className, classElement, classSchema);
                }
            }

            // Versions are computed from the schemas before completeClassSchemas adds inherited
            // and base properties.
            Map<String, Integer> versions = versionsBuilder.generate();
            new DrarenoVersionsClassBuilder(processingEnv).generate(versions);

            // Kept as SchemasBuilder built them, so that the next build's VersionsBuilder compares
            // like with like.
            String builtClassSchemas = DrarenoProcessorJsonConverter.toJson(classSchemas);
            // From here on the completed schemas are used, by both the proxy builder and the
            // mediator builder.
            classSchemas = completeClassSchemas(classSchemas);

            DrarenoProxyClassBuilder proxyClassBuilder = new DrarenoProxyClassBuilder(processingEnv);

            for (Element classElement : elementsAnnotatedWith) {
                if (classElement.getKind() == ElementKind.CLASS) {
                    TypeElement typeElement = (TypeElement) classElement;
                    String className = typeElement.getQualifiedName().toString();
                    if (className.equals("DrarenoObject")) {
                        continue;
                    }
                    // Classes skipped in the first pass, DrarenoProxy ones included, have no entry
                    // and drop out at the null check.
                    ClassSchema classSchema = classSchemas.get(typeElement.getSimpleName().toString());
                    if (classSchema == null) {
                        continue;
                    }
                    TreePath tp = trees.getPath(classElement);
                    // A visitor per class, so that each proxy is built from its own class alone.
                    CodeAnalyzerTreeVisitor visitor = new CodeAnalyzerTreeVisitor();
                    visitor.setClassSchema(classSchema);
                    visitor.scan(tp, trees);

                    JavaClassInfo clazzInfo = visitor.getClassInfo();

                    // One parser per class, reused for each of its methods.
                    DrarenoCodeParser codeParser = new DrarenoCodeParser();
                    for (MethodInfo method : clazzInfo.getMethods()) {
                        List<String> usedProperties = codeParser.build(clazzInfo, method);
                        method.setReadProperties(usedProperties);
                        method.setWriteProperties(usedProperties);
                    }
                    proxyClassBuilder.generate(clazzInfo, classSchema);
                }
            }

            DrarenoMediatorClassBuilder mediatorClassBuilder = new DrarenoMediatorClassBuilder(processingEnv);
            // Receives the qualified names in first-pass order, the store names SchemasBuilder
            // collected over all classes, and the completed schemas.
            mediatorClassBuilder.generate(classes, schemasBuilder.getStoreNames(), classSchemas, lazyLoadingClasses, autoSaveClasses, ignoredProperties);

            if (Debug.ANNOTATION_PROCESSOR) {
                DrarenoProcessorLogger.classInfos(classes, versions);
            }

            // Stores the schemas as built, before completion, alongside the versions.
            DrarenoProcessorKeeper keeper = DrarenoProcessorKeeper.getInstance(processingEnv);
            // Versions and schemas go into the keeper together and are written by the single save
            // call.
            keeper.add(DrarenoProcessorKeeperConstants.VERSIONS, DrarenoProcessorJsonConverter.toJson(versions));
            keeper.add(DrarenoProcessorKeeperConstants.CLASS_SCHEMAS, builtClassSchemas);
            keeper.save();

            // Claims @DrarenoClass so no later processor sees it.
            return true;
        } catch (Exception e) {
            // On failure the error is logged and the stack trace printed; returning false leaves
            // @DrarenoClass unclaimed.
            DrarenoProcessorLogger.e("DrarenoProcessor exception thrown!");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For each schema, adds the property schemas of every ancestor found in the map, following
     * "superClass" upward, then adds the five base properties. For example, if Dog has superClass
     * "Animal" and Animal has superClass "DrarenoObject", Dog gains Animal's properties, and the
     * walk then reads "DrarenoObject" and stops. The returned map holds the same ClassSchema
     * objects as the argument, under the same keys.
     */
    private Map<String, ClassSchema> completeClassSchemas(Map<String, ClassSchema> classSchemas) {
        Map<String, ClassSchema> newClassSchemas = new HashMap<>();
        for (Map.Entry<String, ClassSchema> entry: classSchemas.entrySet()) {
            ClassSchema value = entry.getValue();
            ClassSchema classSchema;
            String superClassName = value.getNativeData().get("superClass");

            // pull in the properties of every annotated superclass up to DrarenoObject
            while (!superClassName.endsWith("DrarenoObject")) {
                // The lookup uses the simple-name keys, so a superClass value that is not a key,
                // such as a parent without a schema, ends the walk.
                classSchema = classSchemas.get(superClassName);
                if (classSchema == null) {
                    break;
                }

                value.addPropertySchemas(classSchema.getPropertySchemas());
                superClassName = classSchema.getNativeData().get("superClass");
            }

            // The base properties are added after the inherited ones, under fixed keys.
            value.addPropertySchema("objectId", createObjectIdPropertySchema(value));
            value.addPropertySchema("metaData", createMetaDataPropertySchema());
            value.addPropertySchema("timestamp", createTimestampPropertySchema());
            value.addPropertySchema("owner", createOwnerPropertySchema());
            value.addPropertySchema("permission", createPermissionPropertySchema());
            newClassSchemas.put(entry.getKey(), value);
        }

        // "superClass" is removed only after every schema has been walked, because each walk reads
        // the superClass of other entries; removing it in the first loop would lose that value
        // before a later subclass's walk reached it.
        for (Map.Entry<String, ClassSchema> object : newClassSchemas.entrySet()) {
            object.getValue().getNativeData().remove("superClass");
        }

        return newClassSchemas;
    }

    /**
     * The primary key of every completed schema, stored as a string.
     */
    private static PropertySchema createObjectIdPropertySchema(ClassSchema classSchema) {
        PropertySchema propertySchema = new PropertySchema();
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.setPrimitiveType(Type.STRING);
        propertySchema.setPrimaryKey(true);
        return propertySchema;
    }

    private static PropertySchema createMetaDataPropertySchema() {
        PropertySchema propertySchema = new PropertySchema();
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.setPrimitiveType(Type.STRING);
        return propertySchema;
    }

    /**
     * The timestamp is the only one of the base properties typed as LONG.
     */
    private static PropertySchema createTimestampPropertySchema() {
        PropertySchema propertySchema = new PropertySchema();
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.setPrimitiveType(Type.LONG);
        return propertySchema;
    }

    private static PropertySchema createOwnerPropertySchema() {
        PropertySchema propertySchema = new PropertySchema();
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.setPrimitiveType(Type.STRING);
        propertySchema.setName("owner");
        return propertySchema;
    }

    private static PropertySchema createPermissionPropertySchema() {
        PropertySchema propertySchema = new PropertySchema();
        propertySchema.setRootObjectName("DrarenoObject");
        propertySchema.setPrimitiveType(Type.INT);
        propertySchema.setName("permission");
        return propertySchema;
    }

    private boolean checkAnnotationProcessorDisabled(RoundEnvironment roundEnv) {
        Set<? extends Element> elementsAnnotatedWith = roundEnv.getElementsAnnotatedWith(AnnotationProcessor.class);
        if (elementsAnnotatedWith.size() > 1) {
            DrarenoProcessorLogger.e("Only one @AnnotationProcessor annotation can be set");

        } else if (elementsAnnotatedWith.size() == 1) {
            for (Element element : elementsAnnotatedWith) {
                AnnotationProcessor annotation = element.getAnnotation(AnnotationProcessor.class);

                if (annotation.value() == io.drareno.constants.AnnotationProcessor.DISABLED) {
                    return true;
                }
            }
        }
        return false;
    }
}
