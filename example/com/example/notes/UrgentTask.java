/*
 * Subclass of Task with a long deadline; it carries its own annotation, with the same store and
 * autoSave but version 2.
 */
package com.example.notes;

import io.drareno.annotations.DrarenoClass;

@DrarenoClass(store = "tasks", autoSave = true, version = 2)
public class UrgentTask extends Task {

    private long deadline;

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }
}
