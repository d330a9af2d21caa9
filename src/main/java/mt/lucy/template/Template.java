/*
 * Reads a template file of JMS message elements plus optional JavaScript, checks it, and sends
 * every message a configurable number of times through a pool of worker threads. run takes the
 * command-line arguments and passes them to template, which loads a child Spring context and gets
 * a JMS template factory from it. template then parses the file into one settings element and a
 * message list, and fills each setting that is left unset from the injected defaults. It then
 * submits one TemplateJob per message per rerun and waits for all of them under a single timeout.
 * All collaborators and defaults come in through the setters and are read without null checks, so
 * they have to be set before run is called.
 */
package mt.lucy.template;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;
import static org.springframework.util.StringUtils.isEmpty;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import mt.lucy.ChildContextLoader;
import mt.lucy.CommandLineParser;
import mt.lucy.JmsTemplateFactory;
import mt.lucy.model.ScriptElement;
import mt.lucy.model.TemplateElement;
import mt.lucy.model.XmlMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.springframework.context.ApplicationContext;
import org.springframework.jms.JmsException;
import org.springframework.jms.support.converter.MessageConverter;

/**
 * Send messages populated from template.
 * 
 */
public class Template implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(Template.class);
	
	/**
	 * Local element names that parseTemplateFile unmarshals as messages, besides the "template"
	 * element.
	 */
	List<String> xmlMsgTypes;
	ChildContextLoader childContextLoader;
	Unmarshaller xmlUnmarshaller;
	MessageConverter xmlConverter;
	CommandLineParser commandLineParser;
	Marker console;
	ThreadFactory threadFactory;
	/**
	 * One overall limit, in milliseconds, on waiting for all submitted sends together, not a
	 * per-message limit.
	 */
	Long sendTimeoutInMs;
	/**
	 * Each of the four defaults is used only when the template element leaves that setting null.
	 */
	Integer defaultRerun;
	Long defaultMessageSendDuration;
	Long defaultMessageSendDeviation;
	Integer defaultWorkerCount;

	/**
	 * Parses command line arguments.
	 * Load properties file.
	 * Starts initialisation.
	 */
	public void run() {
		// When the command line is only the word "template", a usage hint is logged and nothing is
		// sent.
		String commandLine = commandLineParser.getCommandLine();
		if("template".equalsIgnoreCase(commandLine)){
			log.info(console,"Template is used to send messages created from template. Use 'lucy help template' for details.");
			return;
		}
		
		try {
			TemplateArguments args 
				= commandLineParser.parseCmdLineArguments(new TemplateArguments());
			if(args.isValid()){
				template(args);
			}
		} catch (Exception exp) {
			// The console gets only the root cause's message; the full stack trace goes to the
			// plain log.
			Throwable rootCause = Throwables.getRootCause(exp);
			String rcMsg = rootCause.getMessage();
			log.error(console,"Error while sending messages: '{}'", rcMsg, rootCause);
			log.error("Exception stack trace: ",exp);
		}
	}
	
	/**
	 * Sending implementation.
	 * @throws XMLStreamException 
	 * @throws JAXBException 
	 * @throws JmsException 
	 * @throws ScriptException 
	 * @throws IOException 
	 */
	void template(TemplateArguments args) throws JmsException, XMLStreamException, JAXBException, InterruptedException, ScriptException, IOException {
		log.debug(console,"Loading configuration.");
		File configurationAt = args.getConfigurationAt();
		ApplicationContext childContext = childContextLoader.initChildContext(configurationAt);
		
		// A queue takes precedence over a topic when both are given, for the name and for the id.
		String destinationName = args.getQueue() != null ? args.getQueue() : args.getTopic();
		String destinationId = args.getQueueId() != null ? args.getQueueId() : args.getTopicId();
		
		// The last argument is true whenever a topic name was given, even if a queue name is set
		// as well.
		JmsTemplateFactory jmsTemplateFactory 
			= childContextLoader
				.newJmsTemplateFactory(childContext,
										args.getConnectionFactoryId(), 
										destinationId,destinationName,
										args.getTopic() != null);
		log.debug(console,"Configuration loaded. Parsing and validation of input template file.");
		
		File templateFile = args.getTemplate();
		// The parser returns a two-slot array: slot 0 holds the TemplateElement and slot 1 holds
		// the list of XmlMessage.
		Object[] parsingResult = parseTemplateFile(templateFile);
		TemplateElement properties = (TemplateElement) parsingResult[0];
		@SuppressWarnings("unchecked")
		ArrayList<XmlMessage> msgTemplates = (ArrayList<XmlMessage>) parsingResult[1];
		int templatesCount = msgTemplates.size();
		// A script given on the command line replaces any script element inside the template file.
		ScriptElement scriptElement = args.getScript() != null
				? cmdScriptElement(args)
				: properties.getScript();
		// Validation looks at the values as read from the file, before the injected defaults are
		// applied below.
		boolean isValidTemplate = validateTemplate(properties);
		if(!isValidTemplate){
			return;
		}
		boolean isValidScript = validateScriptElement(scriptElement, configurationAt);
		if(!isValidScript){
			return;
		}
		log.debug(console,"Template loaded. "
				+ "Fetching parameters. "
				+ "Bootstraping scripting engine. "
				+ "Initialising workers.");
		
		// Example: with no rerun attribute in the file and defaultRerun set to 3, the loop below
		// runs three times over all templates.
		Integer rerun 
			= properties.getRerun() != null 
				? properties.getRerun()
				: defaultRerun;
		Long duration
			= properties.getMessageSendDuration() != null 
				? properties.getMessageSendDuration()
				: defaultMessageSendDuration;
		Long deviation
			= properties.getMessageSendDeviation() != null 
				? properties.getMessageSendDeviation()
				: defaultMessageSendDeviation;
		Integer workerCount
			= properties.getWorkerCount() != null 
				? properties.getWorkerCount()
				: defaultWorkerCount;
		
		Invocable invocable = initJavascriptEngine(scriptElement, configurationAt);
		String mainMethod = scriptElement != null ? scriptElement.getMainMethod() : null;
		// The pool size equals workerCount, so at most that many jobs send at the same time.
		ExecutorService exService = Executors.newFixedThreadPool(workerCount, threadFactory);
		ListeningExecutorService listeningExecutorService = MoreExecutors.listeningDecorator(exService);
		// The command-line random flag overrides the template's randomMessageOrder; if both are
		// null the order is kept.
		boolean randomizeMessages = decide(args.getRandom(), properties.getRandomMessageOrder());

		log.debug(console,"Environment booted. Sending messages.");
		Random random = new Random();
		//rerun * templatesCount estimated
		ArrayList<ListenableFuture<Boolean>> futures 
			= new ArrayList<ListenableFuture<Boolean>>(rerun * templatesCount);
		for(int loopCount = 0; loopCount < rerun; loopCount++){
			log.trace(console,"Starting '{}' rerun iteration.",loopCount);
			if(randomizeMessages){
				log.trace(console,"Randomizing message order.");
				// The shuffle reorders the same list in place, so each rerun starts from the
				// previous rerun's order.
				Collections.shuffle(msgTemplates);
			}
			for (XmlMessage msg : msgTemplates) {
				// This draws a normally distributed target time around duration. Example: duration
				// 1000, deviation 200 and a Gaussian draw of 0.5 give round(1000 + 100) = 1100.
				long desiredDuration = Math.round(duration + deviation * random.nextGaussian());
				TemplateJob job 
					= new TemplateJob(jmsTemplateFactory, xmlConverter, msg, invocable, mainMethod,desiredDuration);
				// Every job shares the same factory, converter and script engine; only the message
				// and the target duration differ.
				ListenableFuture<Boolean> submited = listeningExecutorService.submit(job);
				futures.add(submited);
				log.trace(console,"Submited next template message.");
			}	
		}
		log.debug(console,"Messages submited to workers. Wainting for send results.");
		// shutdown only stops new submissions; jobs already queued still run to completion.
		listeningExecutorService.shutdown();
		// The combined future fails as soon as any single job fails. Its list holds one result per
		// submitted job, for example 3 reruns × 4 templates = 12.
		ListenableFuture<List<Boolean>> results = Futures.allAsList(futures);
		try {
			// The timeout is counted from this call, after all jobs have already been submitted.
			List<Boolean> list = results.get(sendTimeoutInMs, TimeUnit.MILLISECONDS);
			log.info(console,"'{}' message sent. All is well.",list.size());
		} catch (InterruptedException exp) {
			log.error(console,"Template send interupted. "
					+ "This shouldn't happen. "
					+ "But as it happened it must be a bug. "
					+ "Sorry on that. ;~(",exp);
		} catch (ExecutionException exp) {
			log.error(console,"Errors occurd during sending message.", exp);
		} catch (TimeoutException exp) {
			// On timeout, shutdownNow interrupts the running workers and drops the queued jobs.
			listeningExecutorService.shutdownNow();
			log.error(console,"Template send took too much time. "
					+ "It is interupted after '{}' ms.",
					sendTimeoutInMs, exp);
		}
	}
	
	/**
	 * Walks the file with a StAX reader and hands each matching start element to the JAXB
	 * unmarshaller. The result is an Object array of the settings element and the message list.
	 */
	Object[] parseTemplateFile(File templateFile) throws XMLStreamException, JAXBException{
		log.debug(console,"Opening file: '{}'",templateFile.getAbsolutePath());
		XMLInputFactory xif = XMLInputFactory.newFactory();
		StreamSource xmlSource = new StreamSource(templateFile);
		XMLStreamReader xsr = xif.createXMLStreamReader(xmlSource);
		try{
			// Without a template element in the file, every value comes from the defaults.
			TemplateElement properties = new TemplateElement();
			ArrayList<XmlMessage> msgTemplates = Lists.newArrayList();
			
			//parsing file
			int tag = xsr.next();
			while(tag != END_DOCUMENT){
				// The event type is read again here because unmarshalling moves the reader past
				// the element it consumed. The current event may then already be the next start
				// element, so calling next() again would skip it.
				tag = xsr.getEventType();
				if(tag != START_ELEMENT){
					tag  = xsr.next();
					continue;
				}
				String name = xsr.getLocalName();
				// Any other start element, including the document root, is only stepped over. The
				// loop then continues into its children, so matching elements are found at any
				// depth.
				if(!("template".equalsIgnoreCase(name) || xmlMsgTypes.contains(name))){
					tag = xsr.next();
					continue;
				}
				// This consumes the element's whole subtree and leaves the reader just after its
				// end tag.
				Object unmarshaled = xmlUnmarshaller.unmarshal(xsr);
				if(unmarshaled instanceof TemplateElement){
					// If the file has several template elements, the last one read wins.
					properties = (TemplateElement) unmarshaled;
				} else if(unmarshaled instanceof XmlMessage){
					msgTemplates.add((XmlMessage) unmarshaled);
				} else {
					throw new UnsupportedOperationException();
				}
			}
			return new Object[] {properties,msgTemplates};
		} finally {
			// The reader is closed even when unmarshalling throws.
			if(xsr != null){
				xsr.close();
			}
		}
	}
	
	boolean validateTemplate(TemplateElement telement){
		Integer rerun = telement.getRerun();
		rerun = rerun == null ? 1 : rerun;
		if(rerun <= 0){
			log.error(console,"rerun must be positive nonzero value. Current value: '{}'.",
					rerun);
			return false;
		}
		
		Long duration = telement.getMessageSendDuration();
		duration = duration == null ? 0 : duration;
		if(duration < 0){
			log.error(console,"MessageSendDuration must be positive or zero value. Current value: '{}'",
					duration);
			return false;
		}
		
		Long deviation = telement.getMessageSendDeviation();
		deviation = deviation == null ? 0 : deviation;
		if(deviation < 0){
			log.error(console,"MessageSendDeviation must be positive or zero value. Current value: '{}'",
					deviation);
			return false;
		}
		// This is only a warning, because a deviation larger than the duration makes negative
		// draws in the send loop more likely.
		if(deviation > duration){
			log.warn(console,"MessageSendDeviation is bigger than MessageSendDuration. Duration: '{}', deviation: '{}'",
					duration,deviation);
		}
		
		Integer workerCount = telement.getWorkerCount();
		workerCount = workerCount == null ? 1 : workerCount;
		if(workerCount <= 0){
			log.error(console,"WorkerCount must be positive non-zero value. Current value: '{}'.",
					workerCount);
			return false;
		}
		return true;
	}
	
	/**
	 * The checks run in a fixed order: type, main method, exactly one of body or src, then the
	 * external file and its charset. The first failure logs an error and returns false.
	 */
	boolean validateScriptElement(ScriptElement scriptElement, File configurationAt){
		if(scriptElement == null){
			log.debug(console,"No script to validate.");
			return true;
		}
		
		String type = scriptElement.getType();
		// The comparison is exact and case-sensitive, so "text/JavaScript" is rejected.
		if(!"text/javascript".equals(type)){
			log.error(console,"Script requires 'type' attribute set to 'text/javascript'. Current value: '{}'",
					type);
			return false;
		}
		
		String mainMethod = scriptElement.getMainMethod();
		if(isEmpty(mainMethod)){
			log.error(console,"Script requires 'mainMethod' attribute.");
			return false;
		}
		
		String src = scriptElement.getSrc();
		String script = scriptElement.getScript();
		if(isEmpty(src) && isEmpty(script)){
			log.error(console,"No script body or src to external script provided.");
			return false;
		}
		
		if(!isEmpty(src) && !isEmpty(script)){
			log.error(console,"Script body and src atribute provided at same time.");
			return false;
		}
		if(src == null){
			// Script in XML - fine.
			return true;
		}
	
		// src is resolved relative to the configuration location, the same way
		// initJavascriptEngine resolves it.
		File externalScriptFile = new File(configurationAt, src);
		String absolutePath = externalScriptFile.getAbsolutePath();
		if(!externalScriptFile.exists()){
			log.error(console,"Can't find external script '{}' at path: '{}'.",
					src, absolutePath);
			return false;
		} else if(!externalScriptFile.isFile()){
			log.error(console,"Provided external script is not a file. Src: '{}', path: '{}'.",
					src, absolutePath);
			return false;
		} else if(!externalScriptFile.canRead()){
			log.error(console,"Provided external script isn't readable. Src: '{}', path: '{}'.",
					src, absolutePath);
			return false;
		}
		
		String charsetName = scriptElement.getCharset();
		if(!isEmpty(charsetName)){
			try{
				// The Charset is looked up only to check the name; the result is discarded.
				Charset.forName(charsetName);
			} catch (IllegalCharsetNameException exp){
				log.info(console,"Illegal charset name '{}' used in script tag.",
						charsetName);
				return false;
			} catch (UnsupportedCharsetException exp){
				log.info(console,"Unsupported charset name '{}' used in script tag.",
						charsetName);
				return false;
			}
		} else {
			// using default "UTF-8"
			log.info(console,"Charset not provided for exeternal script. Using 'UTF-8'.");
		}
		
		return true;
	}
	
	/**
	 * Reads the command-line script file eagerly into an inline body and leaves src unset.
	 * initJavascriptEngine therefore evaluates the body directly and does not resolve a path
	 * against the configuration location.
	 */
	ScriptElement cmdScriptElement(TemplateArguments args) throws IOException{
		File scriptFile = args.getScript();
		// When not given, the charset defaults to UTF-8 and the main method to "main".
		String scriptCharset = args.getScriptCharset() != null 
				? args.getScriptCharset() 
						: "UTF-8";
		String scriptMainMethod = args.getScriptMainMethod() != null 
				? args.getScriptMainMethod()
				: "main";
		String script = Files.toString(scriptFile, Charset.forName(scriptCharset));
		log.debug(console,"Using script at: '{}'",script);
		ScriptElement scriptElement = new ScriptElement();
		scriptElement.setScript(script);
		scriptElement.setMainMethod(scriptMainMethod);
		scriptElement.setCharset(scriptCharset);
		scriptElement.setType("text/javascript");
		return scriptElement;
	}
	
	/**
	 * Returns null when there is no script. Otherwise a single engine is evaluated once, and every
	 * TemplateJob receives that same Invocable.
	 */
	Invocable initJavascriptEngine(ScriptElement scriptElement, File configurationAt) 
			throws ScriptException, IOException{
		if(scriptElement == null){
			return null;
		}
		//boot up scripting
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		ScriptEngine engine = scriptEngineManager.getEngineByName("JavaScript");
		String script = scriptElement.getScript();
		String externalScriptUrl = scriptElement.getSrc();
		// When src is set, the external file's content replaces the inline body; a missing charset
		// falls back to UTF-8.
		if(!isEmpty(externalScriptUrl)){
			//external script
			String charsetName = scriptElement.getCharset();
			Charset ch = isEmpty(charsetName) ? Charsets.UTF_8 
					: Charset.forName(charsetName);
			File externalScriptFile = new File(configurationAt, externalScriptUrl);
			script = Files.toString(externalScriptFile, ch);
			String esAbsolutePath = externalScriptFile.getAbsolutePath();
			log.debug(console,"Loaded external script from file: '{}' using charset: '{}'.",
					esAbsolutePath,
					ch.name());
		}
		//load script
		engine.eval(script);
		return (Invocable) engine;
	}
	

	/**
	 * Returns the first non-null argument, or false if both are null. Example: decide(null, true)
	 * gives true, and decide(false, true) gives false.
	 */
	boolean decide(Boolean highPriority, Boolean lowPriority) {
		if(highPriority != null){
			return highPriority;
		}
		if(lowPriority != null){
			return lowPriority;
		}
		return false;
	}

	/**
	 * Like the setters below, this only stores the injected value and performs no checks.
	 */
	public void setXmlMsgTypes(List<String> xmlMsgTypes) {
		this.xmlMsgTypes = xmlMsgTypes;
	}

	public void setChildContextLoader(ChildContextLoader childContextLoader) {
		this.childContextLoader = childContextLoader;
	}

	public void setXmlUnmarshaller(Unmarshaller xmlUnmarshaller) {
		this.xmlUnmarshaller = xmlUnmarshaller;
	}

	public void setXmlConverter(MessageConverter xmlConverter) {
		this.xmlConverter = xmlConverter;
	}

	public void setCommandLineParser(CommandLineParser commandLineParser) {
		this.commandLineParser = commandLineParser;
	}

	public void setConsole(Marker console) {
		this.console = console;
	}

	public void setThreadFactory(ThreadFactory threadFactory) {
		this.threadFactory = threadFactory;
	}

	/**
	 * Used as the overall wait in template; unboxing a null value there would throw a
	 * NullPointerException.
	 */
	public void setSendTimeoutInMs(Long sendTimeoutInMs) {
		this.sendTimeoutInMs = sendTimeoutInMs;
	}

	/**
	 * Read only when the template element has no rerun value of its own.
	 */
	public void setDefaultRerun(Integer defaultRerun) {
		this.defaultRerun = defaultRerun;
	}

	public void setDefaultMessageSendDuration(Long defaultMessageSendDuration) {
		this.defaultMessageSendDuration = defaultMessageSendDuration;
	}

	public void setDefaultMessageSendDeviation(Long defaultMessageSendDeviation) {
		this.defaultMessageSendDeviation = defaultMessageSendDeviation;
	}

	/**
	 * Used as the thread pool size when the template gives no workerCount. It is not checked by
	 * validateTemplate.
	 */
	public void setDefaultWorkerCount(Integer defaultWorkerCount) {
		this.defaultWorkerCount = defaultWorkerCount;
	}
}
