// Stand-in for Google's Play Licensing library (LVL): reversible obfuscation of the values a policy
// stores.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    /** Throws a RuntimeException when [obfuscated] was not made by this obfuscator for [key]. */
    String unobfuscate(String obfuscated, String key);
}
