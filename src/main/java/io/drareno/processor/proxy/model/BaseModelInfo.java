/*
 * Holds a member's name and one boolean per modifier; all flags start false and stay false unless
 * a setter turns them on.
 */
package io.drareno.processor.proxy.model;

/**
 * Name and modifier flags of a method or constructor; ModifiersSetterUtil sets the flags.
 */
public class BaseModelInfo {

    /**
     * Holds the plain name only, with no parameter or type data, so overloads share it.
     */
    private String name;

    /**
     * No flag tracks protected, so isPublic and isPrivate both false covers protected and
     * package-private members alike.
     */
    private boolean isPublic;

    private boolean isPrivate;

    private boolean isStatic;

    private boolean isFinal;

    /**
     * Each flag is independent; setting one never clears another.
     */
    private boolean isAbstract;

    private boolean isNative;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean isNative) {
        this.isNative = isNative;
    }
}
