/*
 * Decides the version number to record for each processed class by comparing its current schema
 * with the schema stored by an earlier processing run. The constructor reads the stored versions
 * and schemas once through the keeper. add is then called for each class and fills versions, and
 * generate returns that map for code generation.
 */
package io.drareno.processor.versions;

import com.google.gson.reflect.TypeToken;

import io.drareno.annotations.DrarenoClass;
import io.drareno.constants.Debug;
import io.drareno.processor.util.ClassNameUtil;
import io.drareno.processor.util.DrarenoProcessorJsonConverter;
import io.drareno.processor.util.DrarenoProcessorKeeper;
import io.drareno.processor.util.DrarenoProcessorKeeperConstants;
import io.drareno.processor.util.DrarenoProcessorLogger;
import io.drareno.schemas.ClassSchema;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;

public class VersionsBuilder {
    private DrarenoProcessorKeeper keeper;
    /**
     * Holds only the classes that add gave a version. A class with no explicit version, no schema
     * change and no stored version stays absent.
     */
    private Map<String, Integer> versions = new HashMap<>();
    /**
     * Keyed by the full class name, while oldClassSchemas is looked up by simple name in add.
     */
    private Map<String, Integer> oldVersions = new HashMap<>();
    private Map<String, ClassSchema> oldClassSchemas = new HashMap<>();

    public VersionsBuilder(ProcessingEnvironment processingEnvironment) {
        this.keeper = DrarenoProcessorKeeper.getInstance(processingEnvironment);
        this.oldVersions = loadOldDrarenoVersions();
        this.oldClassSchemas = loadOldClassSchemas();
    }

    public void add(String className, Element classElement, ClassSchema newClassSchema) {
        DrarenoClass drarenoClassAnnotation = classElement.getAnnotation(DrarenoClass.class);
        if (drarenoClassAnnotation != null && !drarenoClassAnnotation.ignore()) {
            int version = drarenoClassAnnotation.version();
            // Any annotation version other than 1 is used as given. A version of 1 leaves the
            // decision to the schema comparison.
            if (version != 1) {
                versions.put(className, version);
            } else if (oldClassSchemas != null) {
                String simpleClassName = ClassNameUtil.getSimpleName(className);
                ClassSchema oldClassSchema = oldClassSchemas.get(simpleClassName);
                Integer oldVersionNumber = oldVersions.get(className);
                // A changed schema raises the stored version by one, so a stored 3 becomes 4. A
                // missing stored version counts as 1, so the class gets 2.
                if (oldClassSchema != null && !oldClassSchema.equals(newClassSchema)) {
                    if (oldVersionNumber == null) {
                        oldVersionNumber = 1;
                    }
                    version = oldVersionNumber + 1;
                    versions.put(className, version);
                    if (Debug.ANNOTATION_PROCESSOR) {
                        DrarenoProcessorLogger.i("Class: " + className + " has been modified. The new version number is: " + version);
                    }
                } else if (oldVersionNumber != null) {
                    // A class with no stored schema, or an equal one, keeps its stored version.
                    versions.put(className, oldVersionNumber);
                }
            }
        }
    }

    public Map<String, Integer> loadOldDrarenoVersions() {
        // A null from the keeper means nothing was stored, which gives an empty map. The TypeToken
        // keeps the generic type so the JSON is read as a map of String to Integer.
        String value = keeper.load(DrarenoProcessorKeeperConstants.VERSIONS);
        if (value != null) {
            Type mapType = new TypeToken<Map<String, Integer>>() {
            }.getType();
            return DrarenoProcessorJsonConverter.fromJson(value, mapType);
        }
        return new HashMap<>();
    }

    public Map<String, ClassSchema> loadOldClassSchemas() {
        String value = keeper.load(DrarenoProcessorKeeperConstants.CLASS_SCHEMAS);
        if (value != null) {
            Type mapType = new TypeToken<Map<String, ClassSchema>>() {
            }.getType();
            return DrarenoProcessorJsonConverter.fromJson(value, mapType);
        }
        return new HashMap<>();
    }

    /**
     * Returns the live field, not a copy, so any add call made afterwards still changes the map
     * the caller holds.
     */
    public Map<String, Integer> generate() {
        return versions;
    }
}
