package io.drareno.constants;

/**
 * Property types, each with the int code that schemas and the generated mediator carry.
 */
public enum Type {
    BOOLEAN(0),
    BYTE(1),
    SHORT(2),
    INT(3),
    LONG(4),
    FLOAT(5),
    DOUBLE(6),
    CHAR(7),
    STRING(11),
    UNKNOWN(32);

    private final int value;

    Type(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A code that no type carries gives UNKNOWN.
     */
    public static Type intToType(int value) {
        for (Type type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
