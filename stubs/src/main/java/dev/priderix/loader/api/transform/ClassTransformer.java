// Stand-in for the Heldix Loader's ClassTransformer: changes classes before they are defined.
package dev.priderix.loader.api.transform;

import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

/** A bytecode transformer. The loader hands it only the classes named in {@link #targets()}. */
public interface ClassTransformer {
    /** Internal names ('/'-separated) of the classes to transform. */
    Set<String> targets();

    /** Changes the class in place. A {@link PatchException} discards this transformer's changes to the class. */
    void transform(String internalName, ClassNode node);
}
