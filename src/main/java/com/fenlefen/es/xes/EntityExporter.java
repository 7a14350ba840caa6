package com.fenlefen.es.xes;

/**
 * Provides access to an {@link ExportEngine}.
 */
public interface EntityExporter {

    /**
     * Returns the engine used to export entities.
     */
    public ExportEngine getExportEngine();
}
