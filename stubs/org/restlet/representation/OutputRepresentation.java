/* Stand-in for Restlet (org.restlet.jee:org.restlet 2.3.0, not on Maven Central): Solr 6.6 core creation only loads this type. */
package org.restlet.representation;

public abstract class OutputRepresentation extends Representation {
}
