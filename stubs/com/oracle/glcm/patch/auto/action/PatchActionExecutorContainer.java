// Stand-in for the host framework's remote execution container; nothing here uses its content.
package com.oracle.glcm.patch.auto.action;

public class PatchActionExecutorContainer {
}
