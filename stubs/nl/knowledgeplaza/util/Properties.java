// Stand-in for nl.knowledgeplaza.util.Properties of the knowledgeplaza utility library, which no
// registry serves: a java.util.Properties whose values may be nested Properties.
package nl.knowledgeplaza.util;

public class Properties extends java.util.Properties {
	private static final long serialVersionUID = 1L;
}
