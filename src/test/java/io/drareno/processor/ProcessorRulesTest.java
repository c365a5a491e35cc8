/*
 * Compiles small model classes through Javac into a temporary directory and checks what is
 * generated from them: the property type recorded for each field in the class schemas, which
 * properties each proxy method loads, and which constructors each proxy declares. Each test first
 * expects the compile to exit with 0, with the error output as the failure message, and only then
 * inspects the generated sources or calls into the generated classes.
 */
package io.drareno.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drareno.constants.Type;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on: field types, the properties a method loads, constructors.
 */
class ProcessorRulesTest {

    /**
     * JUnit gives each test method its own fresh directory, so sources written by one test cannot
     * leak into another.
     */
    @TempDir
    java.nio.file.Path dir;

    @Test
    void mapsEachFieldTypeOntoAPropertyType() throws Exception {
        Javac javac = new Javac(dir)
                .source("Kinds", "@DrarenoClass public class Kinds extends DrarenoObject {\n"
                        + "    byte b; short s; char c; int i; long l; float f; double d; boolean z; String text;\n"
                        + "    Integer boxed; List<String> list; String[] array;\n"
                        + "    @Serializer(DateSerializer.class) Date date;\n"
                        + "}\n")
                .source("DateSerializer", "public class DateSerializer {\n"
                        + "    public String serialize(Date date) { return \"\"; }\n"
                        + "    public Date deserialize(String value) { return null; }\n"
                        + "}\n")
                .run();

        assertEquals(0, javac.exitCode, javac.err);
        Map<String, ClassSchema> schemas = javac.call("io.drareno.generated.DrarenoMediator", "getClassesSchemas");
        Map<String, PropertySchema> properties = schemas.get("Kinds").getPropertySchemas();
        // Map.ofEntries is needed because Map.of accepts at most 10 key-value pairs, and 13 are
        // listed here. Boxed, collection and array fields are expected as UNKNOWN. The Date field
        // is expected as STRING, which matches the String that its serializer returns.
        Map<String, Type> expected = Map.ofEntries(Map.entry("b", Type.BYTE), Map.entry("s", Type.SHORT),
                Map.entry("c", Type.CHAR), Map.entry("i", Type.INT), Map.entry("l", Type.LONG),
                Map.entry("f", Type.FLOAT), Map.entry("d", Type.DOUBLE), Map.entry("z", Type.BOOLEAN),
                Map.entry("text", Type.STRING), Map.entry("boxed", Type.UNKNOWN), Map.entry("list", Type.UNKNOWN),
                Map.entry("array", Type.UNKNOWN), Map.entry("date", Type.STRING));
        // The field name is passed as the message so that a failure names the field. A field
        // missing from the schema fails with a NullPointerException instead.
        expected.forEach((name, type) -> assertEquals(type, properties.get(name).getPrimitiveType(), name));
        // UNKNOWN fields still keep their Java class. The serialized date keeps Date as its class
        // even though its primitive type is STRING.
        assertEquals(Integer.class, properties.get("boxed").getTypeClass());
        assertEquals(List.class, properties.get("list").getTypeClass());
        assertEquals(String[].class, properties.get("array").getTypeClass());
        assertEquals(Date.class, properties.get("date").getTypeClass());
        // The serializer is expected under package p, the package these test sources are compiled
        // into.
        assertEquals("p.DateSerializer", properties.get("date").getSerializerName());
    }

    @Test
    void loadsThePropertiesOfItsOwnClassThatAMethodUses() throws Exception {
        Javac javac = new Javac(dir)
                .source("Note", "@DrarenoClass public class Note extends DrarenoObject {\n"
                        + "    String title; String body; int words;\n"
                        + "    public void setTitle(String title) { this.title = title; }\n"
                        + "    public void print(String title) { System.out.println(title); }\n"
                        + "    public int count() { return words; }\n"
                        + "    public String report() { return body + count(); }\n"
                        + "    public static Note empty() { return new Note(); }\n"
                        + "    public final String heading() { return title; }\n"
                        + "    public enum Kind { RED, BLUE; public String lower() { return name(); } }\n"
                        + "}\n")
                .source("Task", "@DrarenoClass public class Task extends DrarenoObject {\n"
                        + "    boolean done; int left;\n"
                        + "    public String label() { return \"title \" + done; }\n"
                        + "    public int even(int n) { return n == 0 ? left : odd(n - 1); }\n"
                        + "    public int odd(int n) { return n == 0 ? count() : even(n - 1); }\n"
                        + "    private native int count();\n"
                        + "    public native int size();\n"
                        + "}\n")
                .run();

        assertEquals(0, javac.exitCode, javac.err);
        // A field that is only assigned is still expected in the loaded set.
        assertEquals(Set.of("title"), javac.loads("p.NoteDrarenoProxy", "setTitle"));
        // The parameter title shadows the field, so print reads no property.
        assertEquals(Set.of(), javac.loads("p.NoteDrarenoProxy", "print"));
        // body is read directly. words is reached through the call to count(), so calls to the
        // class's own methods add their reads.
        assertEquals(Set.of("body", "words"), javac.loads("p.NoteDrarenoProxy", "report"));
        // The word title inside a string literal is not a field read. Only done counts.
        assertEquals(Set.of("done"), javac.loads("p.TaskDrarenoProxy", "label"));
        // odd and even call each other; the expected set holds left from even, and nothing from
        // the native count().
        assertEquals(Set.of("left"), javac.loads("p.TaskDrarenoProxy", "odd"));
        String note = javac.generatedSource("p.NoteDrarenoProxy");
        // Static, final and nested-enum methods get no proxy override.
        assertFalse(note.contains("lower(") || note.contains("empty(") || note.contains("heading("));
        assertFalse(javac.generatedSource("p.TaskDrarenoProxy").contains("size("));
        // The nested enum gets no proxy class of its own.
        assertFalse(javac.wrote("p.KindDrarenoProxy"));
    }

    @Test
    void mirrorsTheNonPrivateConstructorsOrAddsANoArgOne() throws Exception {
        Javac javac = new Javac(dir)
                .source("Note", "@DrarenoClass public class Note extends DrarenoObject {\n"
                        + "    public Note() {}\n"
                        + "    public Note(String title) {}\n"
                        + "    Note(int words) {}\n"
                        + "    private Note(long id) {}\n"
                        + "}\n")
                .source("Tags", "@DrarenoClass public class Tags extends DrarenoObject { public Tags(String... tags) {} }")
                .source("Doc", "@DrarenoClass public class Doc extends DrarenoObject {\n"
                        + "    public Doc() {}\n"
                        + "    public Doc(String path) throws java.io.IOException {}\n"
                        + "    public String read() throws java.io.IOException { return \"\"; }\n"
                        + "}\n")
                .run();

        assertEquals(0, javac.exitCode, javac.err);
        String note = javac.generatedSource("p.NoteDrarenoProxy");
        assertTrue(note.contains("  public NoteDrarenoProxy() {\n    super();"));
        assertTrue(note.contains("  public NoteDrarenoProxy(String title) {\n    super(title);"));
        // Package-private constructors are expected as protected. The private one is skipped.
        assertTrue(note.contains("  protected NoteDrarenoProxy(int words) {\n    super(words);"));
        // split yields one more part than there are matches, so 3 means exactly three declarations
        // or calls named NoteDrarenoProxy(.
        assertEquals(3, note.split("NoteDrarenoProxy\\(").length - 1);
        String tags = javac.generatedSource("p.TagsDrarenoProxy");
        // A varargs parameter is expected as an array type. A no-arg constructor is also expected,
        // and its super() still compiles because a varargs constructor accepts zero arguments.
        assertTrue(tags.contains("  public TagsDrarenoProxy(String[] tags) {\n    super(tags);"));
        assertTrue(tags.contains("  public TagsDrarenoProxy() {\n    super();"));
        String doc = javac.generatedSource("p.DocDrarenoProxy");
        // Throws clauses are expected to be copied with the simple name IOException, both on
        // constructors and on methods.
        assertTrue(doc.contains("  public DocDrarenoProxy(String path) throws IOException {"));
        assertTrue(doc.contains("  public String read() throws IOException {"));
    }
}
