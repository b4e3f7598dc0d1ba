/*
 * Supplies a library-loading callback that hands each request to SoLoader.t with a translated flag
 * value.
 */
package com.facebook.soloader;

public class u_2 implements R2.b_2 {
    @Override
    public boolean a(String libName, int flags) {
        // Bit 0 of the caller's flags maps to SoLoader flag 16.
        return SoLoader.t(libName, (flags & 1) != 0 ? 16 : 0);
    }
}
