/*
 * Runs javac as a child process over the files written by source plus the stubs directory, then
 * reads generated sources or loads compiled classes. Directories and earlier outputs persist
 * between runs of one instance.
 */
package io.drareno.processor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Compiles sources with stubs/ in a javac process that has the processor on its processor path, as
 * a user's build does, so that each compilation loads the processor anew.
 */
final class Javac {

    /**
     * Lets test sources be bare class declarations; java.util covers types such as Date and
     * Calendar.
     */
    private static final String HEADER = "package p;\nimport io.drareno.DrarenoObject;\n"
            + "import io.drareno.annotations.*;\nimport java.util.*;\n";

    private final Path dir;
    private final Path sources;
    private final Path generated;
    final Path classes;
    int exitCode;
    String out;
    String err;

    Javac(Path dir) throws IOException {
        this.dir = dir;
        sources = Files.createDirectories(dir.resolve("src/p"));
        generated = Files.createDirectories(dir.resolve("generated"));
        classes = Files.createDirectories(dir.resolve("classes"));
    }

    /**
     * Writes p/NAME.java: package p and the common imports, then the code.
     */
    Javac source(String name, String code) throws IOException {
        // writeString replaces an existing file, so calling source again with a name swaps that
        // class's code before the next run.
        Files.writeString(sources.resolve(name + ".java"), HEADER + code);
        return this;
    }

    Javac run() throws Exception {
        // The processor path holds the locations of the processor, Gson and JavaPoet, joined with
        // the platform's path separator.
        String processorPath = Stream.of(DrarenoProcessor.class, com.google.gson.Gson.class, com.squareup.javapoet.JavaFile.class)
                .map(Javac::location).collect(Collectors.joining(File.pathSeparator));
        // Uses the javac of the running JDK; -s and -d send generated sources and class files to
        // separate directories.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "javac").toString(),
                "-cp", location(DrarenoProcessor.class), "-processorpath", processorPath,
                "-s", generated.toString(), "-d", classes.toString()));
        // Files.walk streams must be closed; stubs is resolved against the working directory.
        try (Stream<Path> files = Stream.concat(Files.walk(sources), Files.walk(Path.of("stubs")))) {
            files.filter(file -> file.toString().endsWith(".java")).forEach(file -> command.add(file.toString()));
        }
        Path outFile = dir.resolve("out.txt");
        Path errFile = dir.resolve("err.txt");
        // Output goes to files while waitFor blocks; the exit code is nonzero when javac reports
        // errors.
        exitCode = new ProcessBuilder(command).redirectOutput(outFile.toFile()).redirectError(errFile.toFile()).start().waitFor();
        out = Files.readString(outFile);
        err = Files.readString(errFile);
        return this;
    }

    boolean wrote(String qualifiedName) {
        return Files.exists(generatedFile(qualifiedName));
    }

    String generatedSource(String qualifiedName) throws IOException {
        return Files.readString(generatedFile(qualifiedName));
    }

    private Path generatedFile(String qualifiedName) {
        // For example, p.NoteDrarenoProxy maps to generated/p/NoteDrarenoProxy.java.
        return generated.resolve(qualifiedName.replace('.', '/') + ".java");
    }

    /**
     * The property names in the load(...) call of the named method of a generated proxy.
     */
    Set<String> loads(String proxy, String method) throws IOException {
        String source = generatedSource(proxy);
        // Finds the first place the name appears after a space and before a parenthesis; if there
        // is none, indexOf gives -1 and substring throws.
        String body = source.substring(source.indexOf(" " + method + "("));
        // Ends at the first closing brace indented by two spaces, which marks the method's end in
        // the generated layout.
        body = body.substring(0, body.indexOf("\n  }"));
        Set<String> names = new TreeSet<>();
        Matcher load = Pattern.compile("load\\(([^)]*)\\)").matcher(body);
        if (load.find()) {
            // For load("title", "body") this yields body and title with the quotes stripped; with
            // no load call the set stays empty.
            for (String name : load.group(1).split(", ")) {
                names.add(name.replace("\"", ""));
            }
        }
        return names;
    }

    /**
     * Calls a no-arg method of a new instance of a compiled class.
     */
    @SuppressWarnings("unchecked")
    <T> T call(String className, String method) throws Exception {
        // A fresh loader on each call reads the classes directory as it is now, with the test's
        // own loader as its parent.
        ClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, Javac.class.getClassLoader());
        Class<?> type = loader.loadClass(className);
        // Needs a public no-arg method and a no-arg constructor; the cast is unchecked, so a wrong
        // T fails only where the result is used.
        return (T) type.getMethod(method).invoke(type.getDeclaredConstructor().newInstance());
    }

    private static String location(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
