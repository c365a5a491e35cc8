/*
 * A model class for the "notes" store with lazy loading on; its field annotations set the primary
 * key, required, encrypted, serialized and ignored properties of its schema.
 */
package com.example.notes;

import io.drareno.DrarenoObject;
import io.drareno.annotations.DrarenoClass;
import io.drareno.annotations.Encrypt;
import io.drareno.annotations.Ignore;
import io.drareno.annotations.PrimaryKey;
import io.drareno.annotations.Required;
import io.drareno.annotations.Serializer;

import java.util.Date;

@DrarenoClass(store = "notes", lazyLoading = true)
public class Note extends DrarenoObject {

    @PrimaryKey
    private String noteId;

    @Required
    public String title;

    /**
     * Passes the encrypt checks only because body is a String and has no serializer.
     */
    @Encrypt
    private String body;

    @Serializer(DateSerializer.class)
    private Date created;

    @Ignore
    private String draft;

    public Note() {
    }

    public Note(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String summary() {
        return title + ": " + getBody();
    }
}
