// Stands in for the maker's model library class com.belbeno.model.asset.context.AssetCollectorContext (the context
// of an asset import); the project only passes it through, so it has no members yet.
package com.belbeno.model.asset.context;

public class AssetCollectorContext {
}
