// Stand-in for the host framework's command-line options: values by option name.
package com.oracle.glcm.patch.auto;

import java.util.Map;

public class OPatchAutoOptions {
    private final Map<String, String> options;

    public OPatchAutoOptions(Map<String, String> options) {
        this.options = options;
    }

    public String getOption(String name) {
        return options.get(name);
    }
}
