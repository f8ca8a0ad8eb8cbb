// Stand-in for the host platform's ModeledObject: what every modeled object is.
package com.qualara.cmor.generation;

public interface ModeledObject {
}
