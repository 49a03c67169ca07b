/*
 * Reads and writes Versioned entries as XML elements whose text is the name and whose "version"
 * attribute is the number.
 */
package uk.co.sysatro.picjoker.resources;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class VersionedConverted implements Converter {

    @Override
    public boolean canConvert(Class aClass) {
        // Exact class match, so subclasses of Versioned are not handled by this converter.
        return aClass.equals(Versioned.class);
    }

    @Override
    public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext context) {
        Versioned versioned = (Versioned) o;
        writer.addAttribute("version", String.valueOf(versioned.getVersion()));
        writer.setValue(versioned.getName());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Versioned versioned = new Versioned();
        String version = reader.getAttribute("version");
        // A missing attribute leaves version at 0; non-numeric text makes Integer.valueOf throw
        // NumberFormatException. Example: version="3" with text sepia gives name "sepia" and
        // version 3.
        if (version != null) {
            versioned.setVersion(Integer.valueOf(version));
        }
        versioned.setName(reader.getValue());
        return versioned;
    }
}
