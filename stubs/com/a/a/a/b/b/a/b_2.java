// Replacement for the object storage client's credential provider type (obfuscated name).
package com.a.a.a.b.b.a;

public interface b_2 {
}
