package com.example.notes;

import java.util.Date;

/**
 * Stores a Date as the text of its milliseconds.
 */
public class DateSerializer {

    public String serialize(Date date) {
        return String.valueOf(date.getTime());
    }

    public Date deserialize(String value) {
        return new Date(Long.parseLong(value));
    }
}
