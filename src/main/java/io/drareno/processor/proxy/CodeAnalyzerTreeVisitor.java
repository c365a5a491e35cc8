package io.drareno.processor.proxy;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import io.drareno.processor.proxy.helper.ClassInfoDataBuilder;
import io.drareno.processor.proxy.helper.MethodInfoDataBuilder;
import io.drareno.processor.proxy.model.JavaClassInfo;
import io.drareno.schemas.ClassSchema;

/**
 * A single scan fills one JavaClassInfo with the scanned class. Nested classes' methods and
 * constructors are added too, with their own class as owner.
 */
public class CodeAnalyzerTreeVisitor extends TreePathScanner<Object, Trees> {

    private JavaClassInfo clazzInfo = new JavaClassInfo();

    private ClassSchema classSchema;

    /*
    * Entry point to understand a class
    * */
    @Override
    public Object visitClass(ClassTree classTree, Trees trees) {
        TreePath path = getCurrentPath();
        // Only the class that the scan starts at describes the class info.
        if (clazzInfo.getName() == null) {
            ClassInfoDataBuilder.generate(clazzInfo, path, trees);
        }

        return super.visitClass(classTree, trees);
    }

    /*
    * Entry point for when it detects a method
    * */
    @Override
    public Object visitMethod(MethodTree methodTree, Trees trees) {
        // MethodTree also covers constructors. classSchema stays null here unless setClassSchema
        // was called before the scan.
        TreePath path = getCurrentPath();
        MethodInfoDataBuilder.generate(clazzInfo, methodTree, path, trees, classSchema);
        return super.visitMethod(methodTree, trees);
    }





    /*
    * Accessors
    * */

    public JavaClassInfo getClassInfo() {
        return this.clazzInfo;
    }

    public void setClassSchema(ClassSchema classSchema) {
        this.classSchema = classSchema;
    }

}
