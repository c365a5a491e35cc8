/*
 * A model class for the "tasks" store with autoSave on; priority is an indexed int property, and
 * finish sets done.
 */
package com.example.notes;

import io.drareno.DrarenoObject;
import io.drareno.annotations.DrarenoClass;
import io.drareno.annotations.Indexed;

@DrarenoClass(store = "tasks", autoSave = true)
public class Task extends DrarenoObject {

    @Indexed
    protected int priority;

    private boolean done;

    public boolean isDone() {
        return done;
    }

    public void finish() {
        done = true;
    }

    public String label() {
        return "title " + done;
    }
}
