// Stand-in for the host framework's lifecycle goal.
package com.oracle.glcm.patch.auto.lifecycle;

public interface Goal {
    String getName();
}
