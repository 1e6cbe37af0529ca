/*
 * Builds If conditions for deprecated code. With no since, it tests deprecated. With since, it
 * requires minVersion <= since, unless a product is given that differs from the product parameter,
 * in which case a product-mismatch test is kept instead.
 */
package com.sencha.tools.compiler.jsb.statements;

public class Deprecated extends If {
	public Deprecated(Data data) {
		super(data);
		Object since = getProperty("since");
		Object product = getProperty("product");
		
		removeProperty("since");
		
		if (since == null) {
			setProperty("deprecated", "true");
		} else if (product != null) {
			if (!_parser.evaluate("product", "=" + product)) {
				setProperty("product", "!" + product);
			} else {
				removeProperty("product");
				setProperty("minVersion", "<=" + since);
			}
		} else {
			setProperty("minVersion", "<=" + since);
		}
	}
}
