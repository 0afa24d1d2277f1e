/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.lang.ns;

/** The name of a service, as in folder:service. */
public class NSName {
    private final String fullName;

    public NSName(String pFullName) {
        fullName = pFullName;
    }

    public String getFullName() {
        return fullName;
    }
}
