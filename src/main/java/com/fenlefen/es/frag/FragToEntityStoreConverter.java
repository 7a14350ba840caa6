/*
 * Contract for turning the fragment at a path into a FragmentStore, which may throw IOException.
 */
package com.fenlefen.es.frag;

import java.io.IOException;
import java.nio.file.Path;

public interface FragToEntityStoreConverter {
    FragmentStore convert(Path configFragPath) throws IOException;
}
