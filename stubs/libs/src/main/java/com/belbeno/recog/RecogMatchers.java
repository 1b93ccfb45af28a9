// Stands in for the maker's library class com.belbeno.recog.RecogMatchers (the console's operating system
// fingerprint matchers); the project only passes it through, so it has no members yet.
package com.belbeno.recog;

public class RecogMatchers {
}
