/*
 * Drives the processor end to end. Each test writes model sources, compiles them through the Javac
 * helper, then checks the generated proxy text, calls methods on the generated mediator and
 * version classes, or reads javac's output and exit code. Sources are bare class bodies in package
 * p. Tests that run javac twice on one helper rely on the keep file that the first run leaves in
 * the classes directory.
 */
package io.drareno.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drareno.constants.Type;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, each through javac with the processor on its processor path.
 */
class DrarenoProcessorTest {

    /**
     * Mixes public, protected and private fields, two constructors and a private method, so the
     * proxy's field list, constructor copies, load calls and skipped private methods can all be
     * checked.
     */
    private static final String NOTE = "@DrarenoClass(store = \"notes\", lazyLoading = true)\n"
            + "public class Note extends DrarenoObject {\n"
            + "    public String title;\n"
            + "    protected int stars;\n"
            + "    private String body;\n"
            + "    public Note() {}\n"
            + "    public Note(String title) { this.title = title; }\n"
            + "    public String getBody() { return body; }\n"
            + "    public String summary() { return title + getBody(); }\n"
            + "    private void hidden() {}\n"
            + "}\n";

    private static final String TASK = "@DrarenoClass(store = \"tasks\", autoSave = true)\n"
            + "public class Task extends DrarenoObject { @Indexed public int priority; }\n";

    private static final String URGENT_TASK = "@DrarenoClass\n"
            + "public class UrgentTask extends Task { private long deadline; }\n";

    /**
     * JUnit creates a new directory for each test; second compilations use subdirectories so that
     * their outputs stay apart.
     */
    @TempDir
    Path dir;

    @Test
    void writesAProxyForEachClass() throws Exception {
        Javac javac = new Javac(dir).source("Note", NOTE).source("Task", TASK).source("UrgentTask", URGENT_TASK).run();

        assertEquals(0, javac.exitCode, javac.err);
        // UrgentTask declares no priority field, so finding it in its proxy shows that inherited
        // fields are listed.
        assertTrue(javac.generatedSource("p.TaskDrarenoProxy").contains("result.add(\"priority\");"));
        assertTrue(javac.generatedSource("p.UrgentTaskDrarenoProxy").contains("result.add(\"priority\");"));
        String proxy = javac.generatedSource("p.NoteDrarenoProxy");
        assertTrue(proxy.contains("public final class NoteDrarenoProxy extends Note"));
        assertTrue(proxy.contains("public NoteDrarenoProxy(String title) {\n    super(title);"));
        assertTrue(proxy.contains("public String toStringLazy() {\n    return super.toString();"));
        // Accepts title and stars in either order as the list's last two entries before the
        // return.
        assertTrue(proxy.contains("result.add(\"title\");\n    result.add(\"stars\");\n    return result;")
                || proxy.contains("result.add(\"stars\");\n    result.add(\"title\");\n    return result;"));
        // summary reads title directly and body through getBody, and the expected load set holds
        // both.
        assertEquals(Set.of("title", "body"), javac.loads("p.NoteDrarenoProxy", "summary"));
        // The proxy must call load before super.summary and autoUpdate after it, keeping the
        // result in a local.
        assertTrue(proxy.matches("(?s).*load\\([^\\n]*\\);\\n    java.lang.String result = super.summary\\(\\);\\n    autoUpdate\\(.*"));
        // A private method cannot be overridden, so no proxy code mentions it.
        assertFalse(proxy.contains("hidden("));

        // User code already declares p.NoteDrarenoProxy, so the processor's file for that name
        // collides and must be reported as an error.
        Javac taken = new Javac(dir.resolve("taken")).source("Note", NOTE)
                .source("NoteDrarenoProxy", "public class NoteDrarenoProxy extends Note {}").run();
        assertTrue(taken.err.contains("error: DrarenoProcessor: Could not write p.NoteDrarenoProxy"), taken.err);
    }

    @Test
    void writesTheMediator() throws Exception {
        Javac javac = new Javac(dir).source("Note", NOTE).source("Task", TASK).source("UrgentTask", URGENT_TASK).run();

        assertEquals(0, javac.exitCode, javac.err);
        String mediator = "io.drareno.generated.DrarenoMediator";
        // Expected in this order, with default coming from UrgentTask's bare annotation.
        assertEquals(List.of("default", "notes", "tasks"), javac.call(mediator, "getStoreNames"));
        List<String> classNames = javac.call(mediator, "getClassNames");
        // Besides the compiled models, the SDK's own DrarenoUser is expected among the class
        // names.
        assertTrue(classNames.containsAll(List.of("p.Note", "p.Task", "p.UrgentTask", "io.drareno.permissions.DrarenoUser")));
        assertEquals(List.of("p.Note"), names(javac.call(mediator, "getLazyListClasses")));
        // Only Task is listed: UrgentTask's own annotation leaves autoSave false, even though
        // @DrarenoClass is inherited.
        assertEquals(List.of("p.Task"), names(javac.call(mediator, "getAutoSaveClasses")));
        Map<String, Class<?>> forName = javac.call(mediator, "getClassesForName");
        assertEquals("p.NoteDrarenoProxy", forName.get("p.NoteDrarenoProxy").getName());

        Map<String, ClassSchema> schemas = javac.call(mediator, "getClassesSchemas");
        // Schemas are keyed by simple name and include the SDK's DrarenoUser and DrarenoGroup.
        assertTrue(schemas.keySet().containsAll(List.of("DrarenoUser", "DrarenoGroup")));
        assertEquals("notes", schemas.get("Note").getMetaData().get("store"));
        assertEquals("true", schemas.get("Note").getNativeData().get("lazyLoading"));
        Map<String, PropertySchema> urgent = schemas.get("UrgentTask").getPropertySchemas();
        // The declared and inherited fields plus the five built-in properties make seven keys in
        // all.
        assertEquals(Set.of("deadline", "priority", "objectId", "metaData", "timestamp", "owner", "permission"), urgent.keySet());
        assertEquals(Type.LONG, urgent.get("deadline").getPrimitiveType());
        assertEquals(Type.INT, urgent.get("priority").getPrimitiveType());
        assertTrue(urgent.get("priority").isIndexed());
        // An inherited property keeps the class that declared it as its root.
        assertEquals("Task", urgent.get("priority").getRootObjectName());
        assertTrue(urgent.get("objectId").isPrimaryKey());
        assertEquals("DrarenoObject", urgent.get("objectId").getRootObjectName());
        assertEquals(Type.STRING, schemas.get("Note").getPropertySchemas().get("title").getPrimitiveType());
    }

    @Test
    void versionsCarryOnFromTheKeepFile() throws Exception {
        // Pinned is the only class given a version other than 1.
        Javac javac = new Javac(dir).source("Note", NOTE).source("Task", TASK).source("UrgentTask", URGENT_TASK)
                .source("Pinned", "@DrarenoClass(version = 5) public class Pinned extends DrarenoObject { int a; }");

        // getVersions is expected to list only Pinned; classes still at version 1 do not appear.
        assertEquals(Map.of("p.Pinned", 5), versions(javac.run()));
        assertTrue(Files.exists(javac.classes.resolve("io/drareno/generated/DrarenoProcessorKeep.json")));

        // Adding a field changes Note's schema, so the second run bumps Note to 2.
        javac.source("Note", NOTE.replace("private String body;", "private String body;\nint words;"));
        assertEquals(Map.of("p.Pinned", 5, "p.Note", 2), versions(javac.run()));

        // A third run with no source change must keep Note at 2 rather than bump it again.
        assertEquals(Map.of("p.Pinned", 5, "p.Note", 2), versions(javac.run()));
    }

    @Test
    void reportsEachCheck() throws Exception {
        // One compilation triggers every check: an SDK class name, a reserved property name,
        // encrypt on an int, encrypt with a serializer, two @AnnotationProcessor annotations, and
        // a serializer whose input type is Date used for a Calendar field.
        Javac javac = new Javac(dir)
                .source("DrarenoUser", "@DrarenoClass public class DrarenoUser extends DrarenoObject {}")
                .source("Bad", "@DrarenoClass @AnnotationProcessor(io.drareno.constants.AnnotationProcessor.ENABLED)\n"
                        + "public class Bad extends DrarenoObject {\n"
                        + "    private String owner;\n"
                        + "    @Encrypt private int pin;\n"
                        + "    @Encrypt @Serializer(DateSerializer.class) private Date seen;\n"
                        + "    @Serializer(DateSerializer.class) private Calendar when;\n"
                        + "}\n")
                .source("DateSerializer", "@AnnotationProcessor(io.drareno.constants.AnnotationProcessor.ENABLED)\n"
                        + "public class DateSerializer {\n"
                        + "    public String serialize(Date date) { return \"\"; }\n"
                        + "    public Date deserialize(String value) { return null; }\n"
                        + "}\n")
                .run();

        assertNotEquals(0, javac.exitCode);
        assertTrue(javac.err.contains("error: DrarenoProcessor: The name: \"DrarenoUser\" is not a supported DrarenoObject name."));
        assertTrue(javac.err.contains("error: DrarenoProcessor: The name: \"owner\" is not a supported DrarenoObject name. This name is reserved by DrarenoObject."));
        assertTrue(javac.err.contains("error: DrarenoProcessor: Encrypt annotation can only be applied to Strings."));
        assertTrue(javac.err.contains("error: DrarenoProcessor: Encrypt annotation can only be applied if no serializer is used."));
        assertTrue(javac.err.contains("error: DrarenoProcessor: Only one @AnnotationProcessor annotation can be set"));
        assertTrue(javac.err.contains("warning: DrarenoProcessor: Wrong serializer input class. The serializer: p.DateSerializer for the propertie: when"));
        // Counts the prefix: six messages split the text into seven parts, so no other message may
        // appear.
        assertEquals(6, javac.err.split("DrarenoProcessor: ").length - 1, javac.err);
    }

    @Test
    void optOuts() throws Exception {
        // Hidden opts out as a whole class, and Note's draft opts out as a single field.
        Javac javac = new Javac(dir)
                .source("Note", "@DrarenoClass public class Note extends DrarenoObject { String title; @Ignore String draft; }")
                .source("Hidden", "@DrarenoClass(ignore = true) public class Hidden extends DrarenoObject { int a; }")
                .run();

        assertEquals(0, javac.exitCode, javac.err);
        assertFalse(javac.wrote("p.HiddenDrarenoProxy"));
        String mediator = "io.drareno.generated.DrarenoMediator";
        assertFalse(javac.<List<String>>call(mediator, "getClassNames").contains("p.Hidden"));
        Map<Class<?>, List<String>> ignored = javac.call(mediator, "getIgnoredProperties");
        // Ignored properties are keyed by class; byName turns the keys into names for comparison.
        assertEquals(Map.of("p.Note", List.of("draft")), byName(ignored));
        Map<String, ClassSchema> schemas = javac.call(mediator, "getClassesSchemas");
        assertFalse(schemas.get("Note").getPropertySchemas().containsKey("draft"));

        // Off is not a model, yet its DISABLED annotation stops every output for Note as well.
        Javac disabled = new Javac(dir.resolve("disabled"))
                .source("Note", "@DrarenoClass public class Note extends DrarenoObject { String title; }")
                .source("Off", "@AnnotationProcessor(io.drareno.constants.AnnotationProcessor.DISABLED) public class Off {}")
                .run();

        assertEquals(0, disabled.exitCode, disabled.err);
        assertFalse(disabled.wrote("p.NoteDrarenoProxy"));
        assertFalse(disabled.wrote(mediator));
        assertFalse(Files.exists(disabled.classes.resolve("io/drareno/generated/DrarenoProcessorKeep.json")));
    }

    @Test
    void printsTheVersionTableAndEachBump() throws Exception {
        Javac javac = new Javac(dir).source("Note", NOTE).run();
        // The table header is printed to standard output; the pattern allows any width of padding
        // after the class column.
        assertTrue(javac.out.matches("(?s).*DrarenoProcessor: /  class +/  version   /\n.*"), javac.out);
        assertTrue(javac.out.matches("(?s).*DrarenoProcessor: / p\\.Note +/ 1          /\n.*"), javac.out);

        javac.source("Note", NOTE.replace("private String body;", "private String body;\nint words;")).run();
        assertTrue(javac.out.matches("(?s).*DrarenoProcessor: / p\\.Note +/ 2          /\n.*"), javac.out);
        // javac prints the processor's note on standard error with a Note: prefix.
        assertTrue(javac.err.contains("Note: DrarenoProcessor: Class: p.Note has been modified. The new version number is: 2"), javac.err);
    }

    /**
     * Keeps the list order, so the assertions also check ordering.
     */
    private static List<String> names(List<Class<?>> classes) {
        return classes.stream().map(Class::getName).toList();
    }

    /**
     * A TreeMap sorts by name, and two keys with the same name would keep only the later value.
     */
    private static <V> Map<String, V> byName(Map<Class<?>, V> map) {
        Map<String, V> result = new TreeMap<>();
        map.forEach((type, value) -> result.put(type.getName(), value));
        return result;
    }

    /**
     * Fails first on a nonzero exit, then reads the versions map from the generated
     * DrarenoVersions class.
     */
    private static Map<String, Integer> versions(Javac javac) throws Exception {
        assertEquals(0, javac.exitCode, javac.err);
        return byName(javac.call("io.drareno.generated.DrarenoVersions", "getVersions"));
    }
}
