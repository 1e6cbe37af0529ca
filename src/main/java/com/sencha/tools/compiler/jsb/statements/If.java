/*
 * Conditional block in which every property must pass as a parameter test, with the result flipped
 * when inverted. The first passing branch among the if and its elseif and else tags supplies the
 * output, and if none passes the output is empty.
 */
package com.sencha.tools.compiler.jsb.statements;

import com.sencha.logging.SenchaLogManager;

import java.io.BufferedReader;
import java.util.Map;

import org.slf4j.Logger;

public class If extends Statement {
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	public boolean satisfied = false;
	
	public If(Data data) {
		super(data);
	}
	
	/**
	 * Stops at the first failing test. With no properties the result is true, or false when
	 * inverted.
	 */
	public boolean evaluate() {
		boolean ret = true;
		for (Map.Entry<String, Object> entry : _properties.entrySet()) {
			if (!_parser.evaluate(entry.getKey(), entry.getValue())) {
				ret = false;
				_logger.trace("'{}' did not evaluate to '{}'", entry.getKey(), entry.getValue());
				break;
			}
		}
		return (isInverted) ? !ret : ret;
	}
	
	@Override
	public String parse(BufferedReader reader) {
		// Evaluated before the body is read, because onSubStatement checks satisfied when a branch
		// tag appears mid-body.
		if (evaluate()) {
			satisfied = true;
		}
		String data = super.parse(reader);
		if (!satisfied) {
			return "";
		} else {
			return data;
		}
	}
	
	@Override
	public Statement onSubStatement(Statement sub, BufferedReader reader) {
		// Every branch is parsed, so its lines are consumed even when dropped. A winning elseif or
		// else replaces everything buffered so far, including the if's own body.
		String parsed = sub.parse(reader);
		boolean satisfied = false;
		if (sub instanceof ElseIf) {
			if (!this.satisfied) {
				if (((ElseIf)sub).evaluate()) {
					satisfied = true;
					this.satisfied = true;
				}
			}
		} else if (sub instanceof Else) {
			if (this.satisfied == false) {
					satisfied = true;
					this.satisfied = true;
			}
		} else {
			pushBuffer(parsed);
			return this;
		}
		if (satisfied) {
			resetBuffer().pushBuffer(parsed);
		}
		return this;
	}
}
