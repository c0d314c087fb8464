/*
 * Stand-in for the FLEXlm client library and its license server: names the feature a License
 * asks for.
 */
package com.macrovision.flexlm;

/**
 * A feature name and the version asked for.
 */
public class FeatureSpecifier {

    private final String name;
    private final String version;

    /**
     * @throws FlexlmException (-5) when the name is empty, since no license can hold such a feature
     */
    public FeatureSpecifier(String name, String version) throws FlexlmException {
        if (name == null || name.trim().length() == 0) {
            throw new FlexlmException("No feature name given.", License.NO_SUCH_FEATURE, License.MINOR_SPECIFIER);
        }
        this.name = name.trim();
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
