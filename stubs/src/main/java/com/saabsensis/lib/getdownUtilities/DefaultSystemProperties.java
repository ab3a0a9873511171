// Stand-in for the outside library's system property source (com.saabsensis.lib.getdownUtilities),
// which no registry serves; it reads the running JVM's properties.
package com.saabsensis.lib.getdownUtilities;

public class DefaultSystemProperties {

    public String getProperty(String name) {
        return System.getProperty(name);
    }
}
