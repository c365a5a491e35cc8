// Stand-in for the Drareno runtime, which is not rebuilt here: the base class of model classes,
// with the calls that the generated proxies make. It prints each call instead of loading or saving.
package io.drareno;

public class DrarenoObject {

    protected void load(String... properties) {
        System.out.println("load " + String.join(", ", properties));
    }

    protected void autoUpdate(String... properties) {
        System.out.println("autoUpdate " + String.join(", ", properties));
    }
}
