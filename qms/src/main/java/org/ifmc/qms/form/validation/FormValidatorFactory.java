package org.ifmc.qms.form.validation;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.ifmc.qms.expression.engine.ExpressionEngine;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The validators that plug-ins define with the extension point {@value #EXTENSION_POINT}:
 * <code>&lt;validator name="..." file="path in the plug-in"/&gt;</code>. The file holds the rules:
 * <pre>
 * &lt;rules&gt;
 *   &lt;rule item="FAC_NAME" code="..." severity="2" message="..."&gt;not IsEmpty(FAC_NAME)&lt;/rule&gt;
 * &lt;/rules&gt;
 * </pre>
 * each with the item it checks, its error code, message and severity (2 when not given) and, as its text,
 * the condition (an expression, see {@link ExpressionEngine}) that a valid form meets.
 */
public class FormValidatorFactory {

	public static final String EXTENSION_POINT = "org.ifmc.qms.formValidators";

	/** The validator of that name. */
	public static FormValidator createValidator(String name) throws ExpressionEngineException {
		List<ValidationRule> rules = readRules(name);
		if (rules.isEmpty()) {
			throw new ExpressionEngineException("No validator " + name);
		}
		return new FormValidator(rules);
	}

	/** A validator with the rules of every validator. */
	public static FormValidator createValidator() throws ExpressionEngineException {
		return new FormValidator(readRules(null));
	}

	private static List<ValidationRule> readRules(String name) throws ExpressionEngineException {
		List<ValidationRule> rules = new ArrayList<ValidationRule>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			if (name != null && !name.equals(e.getAttribute("name"))) {
				continue;
			}
			URL file = Platform.getBundle(e.getContributor().getName()).getEntry(e.getAttribute("file"));
			NodeList list;
			try (InputStream in = file.openStream()) {
				list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("rule");
			} catch (Exception ex) {
				throw new ExpressionEngineException("Validator " + e.getAttribute("name") + " cannot be read", ex);
			}
			for (int i = 0; i < list.getLength(); i++) {
				Element rule = (Element) list.item(i);
				String severity = rule.getAttribute("severity");
				rules.add(new ValidationRule(rule.getAttribute("item"), rule.getAttribute("code"),
						rule.getAttribute("message"), severity.isEmpty() ? 2 : Integer.parseInt(severity),
						ExpressionEngine.parse(rule.getTextContent())));
			}
		}
		return rules;
	}
}
