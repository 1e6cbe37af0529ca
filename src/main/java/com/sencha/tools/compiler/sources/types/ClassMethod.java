/*
 * Represents a method member. At construction it scans the method's function node for calls to
 * callSuper and callParent made through this or me, and keeps each such call. The nested visitor
 * does the scan and reports back through the method it gets as its context. The super method is
 * whatever ClassMember's super link holds.
 */
package com.sencha.tools.compiler.sources.types;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.FunctionNode;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ClassMethod extends ClassMember{
	private static final Logger _logger = SenchaLogManager.getLogger();

	private List<FunctionCall> _callSuper;
	private List<FunctionCall> _callParent;
	public ClassMethod(ClassDefinition def, String name, BaseNode node) {
		super(def, name, node);
		// Both lists must exist before the detector runs, because its callbacks add to them.
		_callSuper = new ArrayList<>();
		_callParent = new ArrayList<>();
		SuperCallDetector detector = new SuperCallDetector();
		detector.setContext(this);
		detector.visit(node);
	}

	public void setCallSuper(FunctionCall node){
		_callSuper.add(node);
	}

	public boolean hasCallSuper(){
		return !_callSuper.isEmpty();
	}

	public void setCallParent(FunctionCall node){
		_callParent.add(node);
	}

	public boolean hasCallParent(){
		return !_callParent.isEmpty();
	}

	public List<FunctionCall> getCallParent(){
		return _callParent;
	}

	public List<FunctionCall> getCallSuper(){
		return _callSuper;
	}

	public boolean hasSuperMethod(){
		return getSuperMember() != null;
	}

	public ClassMember getSuperMethod(){
		return getSuperMember();
	}

	public static class SuperCallDetector extends BaseNodeVisitor<ClassMethod> {
		private int _funcCount;

		public SuperCallDetector(){
			_funcCount = 0;
		}

		/**
		 * Counts function nesting: the method's own function brings the count to 1, so only calls
		 * at depth 0 or 1 are checked and calls inside inner functions are ignored.
		 */
		@Override
		public void onFunctionNode(FunctionNode func) {
			_funcCount++;
			for(BaseNode arg : func.getParams()){
				visit(arg);
			}
			visit(func.getBody());
			_funcCount--;
		}

		@Override
		public void onFunctionCall(FunctionCall node) {
			ClassMethod context = getContext();
			//only check for 1 level
			if(_funcCount < 2){
				BaseNode target = node.getTarget();
				String name = AstUtil.resolveName(target);
				if(!StringUtil.isNullOrEmpty(name)){
					// Matches on the resolved target name, so both this.callSuper and me.callSuper
					// count.
					if(name.endsWith("callSuper")){
						if(name.startsWith("me") || name.startsWith("this")){
							context.setCallSuper(node);
						}
					}else if(name.endsWith("callParent")){
						if(name.startsWith("me") || name.startsWith("this")){
							context.setCallParent(node);
						}
					}
				}
			}
			super.onFunctionCall(node);
		}
	}

}
