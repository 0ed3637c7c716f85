// Stand-in for the host framework's patch tracking; an empty marker here.
package com.oracle.glcm.patch.auto.session;

public class PatchTracking {
}
