/*
 * Wraps an Apache Velocity engine that loads templates only from the class path, and renders a
 * named template with a map of values into a string.
 */
package com.oracle.determinations.connector.core.servicecloud.audit;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders the connector's templates (such as the audit report) with Apache Velocity. Templates are
 * read from the class path as UTF-8; the engine is made once and shared by the conversations of a
 * deployment.
 */
public class VelocityEngine
{
	private final org.apache.velocity.app.VelocityEngine engine;

	public VelocityEngine()
	{
		Properties props = new Properties();
		props.setProperty("resource.loaders", "class");
		props.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		engine = new org.apache.velocity.app.VelocityEngine(props);
		// Initialised once in the constructor, so render needs no further setup.
		engine.init();
	}

	/**
	 * @param templateName the class path resource of the template
	 * @param values the values the template refers to by name
	 * @return the rendered text
	 */
	public String render(String templateName, Map<String, Object> values)
	{
		// A template name that is not on the class path makes Velocity throw from getTemplate.
		Template template = engine.getTemplate(templateName, "UTF-8");
		StringWriter out = new StringWriter();
		// The values map is wrapped in a new context on each call, so separate calls share no
		// template variables.
		template.merge(new VelocityContext(values), out);
		return out.toString();
	}
}
