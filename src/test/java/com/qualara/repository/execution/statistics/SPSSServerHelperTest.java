package com.qualara.repository.execution.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import com.qualara.execution.xml.ScheduleParameters;

public class SPSSServerHelperTest {
	@Test
	public void remoteServerDefinitionSurvivesMarshalling() throws Exception {
		SPSSServerHelper helper = new SPSSServerHelper();
		helper.getHostName().setValue("stats.example");
		helper.getPortNumber().setValue("3022");
		helper.getSSLSelection().setValue(true);
		helper.getServerWeight().setValue("4");
		ScheduleParameters parameters = new ScheduleParameters();
		parameters.addNode(helper.getSPSSServerNode());
		StringWriter xml = new StringWriter();
		parameters.marshal(xml);

		SPSSServerHelper back = new SPSSServerHelper(
				ScheduleParameters.unmarshalScheduleParameters(new StringReader(xml.toString())).getNode(0));
		assertEquals("stats.example", back.getHostName().getValue());
		assertEquals("3022", back.getPortNumber().getValue());
		assertTrue(back.getSSLSelection().getValue());
		assertEquals("4", back.getServerWeight().getValue());
	}
}
