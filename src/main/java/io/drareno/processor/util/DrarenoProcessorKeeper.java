/*
 * Keeps a string-to-string map in a JSON resource in the class output, so values survive from one
 * processing run to the next. The single instance is built on the first getInstance call and reads
 * the existing file into keep, which load answers from. Entries given to add gather in a separate
 * map that save writes out, and delete removes the file.
 */
package io.drareno.processor.util;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.processing.FilerException;
import javax.annotation.processing.ProcessingEnvironment;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

public class DrarenoProcessorKeeper {

    private ProcessingEnvironment processingEnvironment;
    private Map<String, String> keep = new HashMap<>();
    /**
     * Shared by all callers; once it is set, later getInstance calls ignore their environment
     * argument.
     */
    private static DrarenoProcessorKeeper instance = null;


    private DrarenoProcessorKeeper(ProcessingEnvironment processingEnvironment){

        this.processingEnvironment = processingEnvironment;
        // The file is read once here, so load returns what it held at startup, not what add has
        // collected since.
        this.keep = loadAll();
    }

    public static DrarenoProcessorKeeper getInstance(ProcessingEnvironment processingEnvironment){
        if (instance == null){
            instance = new DrarenoProcessorKeeper(processingEnvironment);
        }

        return instance;
    }

    private Map<String, String> mapToSave = new HashMap<>();

    public void add(String key, String value){
        mapToSave.put(key, value);
    }

    public void save(){
        save(mapToSave);
    }

    /**
     * Writes the whole map as the file's full content. The Filer throws FilerException when the
     * same resource was already opened for writing in this run; that case is dropped silently.
     */
    public void save(Map<String, String> keeperMap){
        // Save the map as a json file to the class output location
        try {
            FileObject o = processingEnvironment.getFiler().createResource(
                    StandardLocation.CLASS_OUTPUT,
                    DrarenoProcessorKeeperConstants.PACKAGE,
                    DrarenoProcessorKeeperConstants.FILE);

            Writer w = o.openWriter();

            w.append(DrarenoProcessorJsonConverter.toJson(keeperMap));

            w.flush();
            w.close();

        } catch (IllegalArgumentException e){
            DrarenoProcessorLogger.e("Location is not supported");
        } catch (FilerException e){
        } catch (IOException e){
            DrarenoProcessorLogger.e("Could not write " + DrarenoProcessorKeeperConstants.FILE + ": " + e.getMessage());
        }
    }

    public String load (String key){
        return keep.get(key);
    }

    public void delete(){
        try {
            FileObject o = processingEnvironment.getFiler().getResource(
                    StandardLocation.CLASS_OUTPUT,
                    DrarenoProcessorKeeperConstants.PACKAGE,
                    DrarenoProcessorKeeperConstants.FILE);

            o.delete();

        } catch (IOException e){
            e.printStackTrace();
        }
    }

    private Map<String, String> loadAll(){
        try {
            FileObject o = processingEnvironment.getFiler().getResource(
                    StandardLocation.CLASS_OUTPUT,
                    DrarenoProcessorKeeperConstants.PACKAGE,
                    DrarenoProcessorKeeperConstants.FILE);
            // The true argument tells the reader to ignore encoding errors.
            Reader reader = o.openReader(true);

            StringBuilder targetStringBuilder = new StringBuilder("");
            int intValueOfChar;

            while ((intValueOfChar = reader.read()) != -1) {
                targetStringBuilder.append((char) intValueOfChar);
            }
            reader.close();

            // The anonymous TypeToken subclass keeps the full generic type Map<String, String>,
            // which a plain class literal would lose to erasure.
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            return DrarenoProcessorJsonConverter.fromJson(targetStringBuilder.toString(), type);

        } catch (IllegalArgumentException e){
            DrarenoProcessorLogger.e("Location is not supported");
        } catch (IOException e){
        }
        // Reached after an IllegalArgumentException or IOException, such as when no file exists
        // yet, giving an empty map.
        return new HashMap<>();
    }

}
