/*
 * Rewrites true and false keyword literals in a syntax tree as !0 and !1 by setting an optimized
 * replacement on each literal node. A visitor walks the tree, and every matching literal gets one
 * of two shared Unary nodes.
 */
package com.sencha.tools.compressors.es6;

import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.NumberLiteral;
import com.sencha.tools.compiler.ast.js.Operators;
import com.sencha.tools.compiler.ast.js.OptimizedNodeVisitor;
import com.sencha.tools.compiler.ast.js.Unary;

public class BooleanCompressor implements CompressorTransform {

    
    private static class BooleanVisitor extends OptimizedNodeVisitor{
        
        /**
         * Built once in the static block, so every true literal in every tree points at this same
         * instance.
         */
        private static Unary True;
        private static Unary False;
        
        static{
            NumberLiteral one = new NumberLiteral();
            one.setValue(1.0);
            
            NumberLiteral zero = new NumberLiteral();
            zero.setValue(0.0);
            
            True = new Unary();
            True.setOperator(Operators.getByValue("!"));
            // !0 evaluates to true and !1 to false.
            True.setOperand(zero);
            
            False = new Unary();
            False.setOperator(Operators.getByValue("!"));
            False.setOperand(one);
            
        }
        
        @Override
        public void onKeywordLiteral(KeywordLiteral node) {
            
            // Other keyword literals are left without a replacement.
            if(node.getValue().equals("true")){
                node.setOptimized(True);
            }else if(node.getValue().equals("false")){
                node.setOptimized(False);
            }
            
        }
        

    }
    
    
    @Override
    public void compress(BaseNode ast) {
        BooleanVisitor vis = new BooleanVisitor();
        vis.visit(ast);
    }

}
