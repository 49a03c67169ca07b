/*
 * Wraps one XStream instance that reads and writes object graphs as XML through a DOM driver,
 * behind a type allow-list set up in the constructor. Callers or subclasses register entity
 * classes with addEntityClass, which loads their annotation aliases and allows the class, and may
 * add converters. This must happen before parseXML, or element names will not resolve to those
 * classes.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

public class XmlParser {
	private XStream xStream;

	public XmlParser() {
		HierarchicalStreamDriver driver = new DomDriver();
		// Objects are built by their constructors, so field defaults (empty child lists) hold for absent elements.
		xStream = new XStream(new PureJavaReflectionProvider(), driver);
		// NONE clears all permissions first, so only the types allowed below, plus classes added
		// by addEntityClass, may be created from XML.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.addPermission(ArrayTypePermission.ARRAYS);
		xStream.allowTypes(new Class[] { String.class });
		xStream.allowTypeHierarchy(Collection.class);
		xStream.allowTypeHierarchy(Map.class);
		xStream.allowTypesByWildcard(new String[] { "uk.co.sysatro.picjoker.**" });
	}

	/**
	 * Any parse failure, including a type outside the allow-list, is printed and yields null. The
	 * cast is unchecked, so a wrong T shows up as ClassCastException where the caller assigns the
	 * result.
	 */
	public <T> T parseXML(InputStream xml) {
		Object o = null;
		try {
			o = xStream.fromXML(xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (T) o;

	}

	public static void main(String[] args) throws ClassNotFoundException,
			IOException {

	}

	public void addEntityClass(Class effect) {
		xStream.processAnnotations(effect);
		xStream.allowTypes(new Class[] { effect });

	}

	public void registerConverter(Converter converter) {
		xStream.registerConverter(converter);
	}

	public <T> void saveXML(OutputStream stream, T object) {
		xStream.toXML(object, stream);

	}
}
