/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.lang.ns;

/** A service, with the name of the specification it follows (null when none). */
public class NSService {
    private final NSName name;
    private final NSName specification;

    public NSService(String pName, String pSpecification) {
        name = new NSName(pName);
        specification = pSpecification == null ? null : new NSName(pSpecification);
    }

    public NSName getNSName() {
        return name;
    }

    public NSName getSpecification() {
        return specification;
    }
}
