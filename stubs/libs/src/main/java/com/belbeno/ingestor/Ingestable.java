// Stands in for the maker's library interface com.belbeno.ingestor.Ingestable (something the console can ingest): the
// importer hands the console the item to ingest.
package com.belbeno.ingestor;

public interface Ingestable<T> {

    /**
     * @return the item to ingest
     */
    T get();
}
