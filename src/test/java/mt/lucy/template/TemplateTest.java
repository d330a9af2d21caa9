/*
 * Runs the template command end to end against the embedded broker, and also calls Template's
 * validation and decide methods directly on a plain instance.
 */
package mt.lucy.template;

import static mt.lucy.EmbeddedBroker.CONFIGURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.jms.Message;

import mt.lucy.EmbeddedBroker;
import mt.lucy.Lucy;
import mt.lucy.model.ScriptElement;
import mt.lucy.model.TemplateElement;

import org.junit.ClassRule;
import org.junit.Test;

public class TemplateTest {

	@ClassRule
	public static EmbeddedBroker broker = new EmbeddedBroker();

	/**
	 * The test below expects this file to send four messages in all, each stamped "done" by its
	 * script.
	 */
	static final String TEMPLATE = "src/test/resources/template.xml";

	/**
	 * A new unwired Template for each test, since JUnit creates one test instance per method.
	 */
	Template template = new Template();

	@Test
	public void templateSendsEveryMessageRerunTimesThroughTheScript() throws Exception {
		assertEquals("'4' message sent. All is well.\n", Lucy.run("template", "-c", CONFIGURATION, "-q", "templated", "-x", TEMPLATE));

		List<Message> messages = broker.receiveAll("templated");
		assertEquals(4, messages.size());
		for (Message message : messages) {
			assertEquals("done", message.getStringProperty("stamp"));
		}
	}

	@Test
	public void fileWithoutTemplateElementSendsWithDefaults() {
		// This file has no template element, so its three messages are sent once with default
		// settings.
		assertEquals("'3' message sent. All is well.\n", Lucy.run("template", "-c", CONFIGURATION, "-q", "plain", "-x", "example/messages.xml"));
	}

	@Test
	public void validateTemplateRejectsNonPositiveCountsAndNegativeTimes() {
		// An empty element passes, so every unset value is accepted. Each case below sets a single
		// field just outside its allowed range.
		assertTrue(template.validateTemplate(new TemplateElement()));
		TemplateElement rerun = new TemplateElement();
		rerun.setRerun(0);
		assertFalse(template.validateTemplate(rerun));
		TemplateElement duration = new TemplateElement();
		duration.setMessageSendDuration(-1L);
		assertFalse(template.validateTemplate(duration));
		TemplateElement deviation = new TemplateElement();
		deviation.setMessageSendDeviation(-1L);
		assertFalse(template.validateTemplate(deviation));
		TemplateElement workers = new TemplateElement();
		workers.setWorkerCount(0);
		assertFalse(template.validateTemplate(workers));
	}

	@Test
	public void validateScriptElementRejectsIncompleteScripts() {
		File configurationAt = new File(CONFIGURATION);
		assertTrue(template.validateScriptElement(script("text/javascript", "main", null, "function main(m) {}", null), configurationAt));
		// A src file with empty inline text and a valid charset passes; connection.xml serves as
		// any file that exists in the configuration directory.
		assertTrue(template.validateScriptElement(script("text/javascript", "main", "connection.xml", "", "UTF-8"), configurationAt));
		// Only a JavaScript type is accepted.
		assertFalse(template.validateScriptElement(script("text/python", "main", null, "x", null), configurationAt));
		assertFalse(template.validateScriptElement(script("text/javascript", null, null, "x", null), configurationAt));
		// A src file together with non-empty inline text is rejected.
		assertFalse(template.validateScriptElement(script("text/javascript", "main", "connection.xml", "x", null), configurationAt));
		// Neither a src file nor inline text is rejected.
		assertFalse(template.validateScriptElement(script("text/javascript", "main", null, "", null), configurationAt));
		assertFalse(template.validateScriptElement(script("text/javascript", "main", "missing.js", "", null), configurationAt));
		// A charset name that is not a valid one is rejected.
		assertFalse(template.validateScriptElement(script("text/javascript", "main", "connection.xml", "", "no charset"), configurationAt));
	}

	/**
	 * Builds the element as JAXB would leave it after reading a <script> element.
	 */
	static ScriptElement script(String type, String mainMethod, String src, String body, String charset) {
		ScriptElement script = new ScriptElement();
		script.setType(type);
		script.setMainMethod(mainMethod);
		script.setSrc(src);
		script.setScript(body);
		script.setCharset(charset);
		return script;
	}

	@Test
	public void argumentsAreChecked() {
		// --scriptCharset is rejected without --script.
		assertEquals("--scriptCharset provided without --script\n",
				Lucy.run("template", "-c", CONFIGURATION, "-q", "q", "-x", TEMPLATE, "--scriptCharset", "UTF-8"));
		// A stray word with no option before it is reported as an unknown argument.
		assertEquals("Unknown arguments: '[foo]'\n", Lucy.run("template", "-c", CONFIGURATION, "-q", "q", "-x", TEMPLATE, "foo"));
	}

	@Test
	public void commandLineRandomWinsOverTemplate() {
		// The first value, from the command line, wins when non-null. A null falls back to the
		// template's value, and null for both gives false.
		assertTrue(template.decide(true, false));
		assertTrue(template.decide(null, true));
		assertFalse(template.decide(null, null));
	}
}
