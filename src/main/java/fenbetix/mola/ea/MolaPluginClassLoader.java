package fenbetix.mola.ea;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads one transformation jar. Its parent is the loader of the project's own classes, so a
 * transformation sees the same ILxModelRepository type that EAConverterImpl hands it.
 */
public class MolaPluginClassLoader extends URLClassLoader {

    public MolaPluginClassLoader(URL[] urls) {
        // Loading is parent first, so the project's ILxModelRepository wins over any copy inside
        // the jar.
        super(urls, MolaPluginClassLoader.class.getClassLoader());
    }
}
