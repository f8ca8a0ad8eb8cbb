// Stand-in for the host platform's ScheduleParameters: only what the Back end calls.
package com.qualara.execution.xml;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.XMLContext;
import org.xml.sax.InputSource;

public class ScheduleParameters {
	private static XMLContext context;
	private List<Node> nodes = new ArrayList<>();
	private Executable executable;

	public void addNode(Node node) { nodes.add(node); }
	public Node getNode(int index) { return nodes.get(index); }
	public Node[] getNode() { return nodes.toArray(new Node[0]); }
	public Executable getExecutable() { return executable; }
	public void setExecutable(Executable executable) { this.executable = executable; }

	public void marshal(Writer out) throws MarshalException, ValidationException {
		marshaller(out).marshal(this);
	}

	public static ScheduleParameters unmarshalScheduleParameters(Reader in) throws MarshalException, ValidationException {
		return (ScheduleParameters) unmarshaller(ScheduleParameters.class).unmarshal(in);
	}

	// The castor context of the stand-in beans, from the mapping file beside them.
	private static synchronized XMLContext context() {
		if (context == null) {
			try {
				Mapping mapping = new Mapping(ScheduleParameters.class.getClassLoader());
				mapping.loadMapping(new InputSource(ScheduleParameters.class.getResource("mapping.xml").toString()));
				context = new XMLContext();
				context.addMapping(mapping);
			} catch (Exception e) {
				throw new IllegalStateException("cannot load mapping.xml", e);
			}
		}
		return context;
	}

	// A marshaller writing through the JDK's StAX writer, so no JDK-internal serializer is needed.
	public static Marshaller marshaller(Writer out) {
		Marshaller marshaller = context().createMarshaller();
		try {
			marshaller.setXmlStreamWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(out));
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
		return marshaller;
	}

	public static Unmarshaller unmarshaller(Class<?> type) {
		Unmarshaller unmarshaller = context().createUnmarshaller();
		unmarshaller.setClass(type);
		return unmarshaller;
	}
}
