// Replacement for the object storage client's put result (obfuscated name): the store's 200 answer carries nothing the app reads.
package com.a.a.a.b.d;

public class l {
}
