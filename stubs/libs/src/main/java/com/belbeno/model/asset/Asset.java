// Stands in for the maker's model library class com.belbeno.model.asset.Asset (an asset to import into the console);
// the project only passes it through, so it has no members yet.
package com.belbeno.model.asset;

public class Asset {
}
