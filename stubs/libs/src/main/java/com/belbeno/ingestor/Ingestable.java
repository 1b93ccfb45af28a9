// Stands in for the maker's library interface com.belbeno.ingestor.Ingestable (something the console can ingest); the
// project only passes it through, so it has no members yet.
package com.belbeno.ingestor;

public interface Ingestable<T> {
}
