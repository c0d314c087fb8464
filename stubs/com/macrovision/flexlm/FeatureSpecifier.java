/*
 * Stand-in for the FLEXlm client library and its license server: names the feature a License
 * asks for.
 */
package com.macrovision.flexlm;

/**
 * A feature name; the version asked for plays no part, since nothing is granted.
 */
public class FeatureSpecifier {

    private final String name;

    /**
     * @throws FlexlmException (-5) when the name is empty, since no license can hold such a feature
     */
    public FeatureSpecifier(String name, String version) throws FlexlmException {
        if (name == null || name.trim().length() == 0) {
            throw new FlexlmException("No feature name given.", License.NO_SUCH_FEATURE, License.MINOR_SPECIFIER);
        }
        this.name = name.trim();
    }

    public String getName() {
        return name;
    }
}
