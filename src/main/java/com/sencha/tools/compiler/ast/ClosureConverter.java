/*
 * Dispatches a Closure parse tree node to the conversion method written for its class. A static
 * table, filled once when the class loads, maps each listed tree class to a lambda. The lambda
 * casts the node and calls the convert overload of a ClosureASTConverter for that type, and the
 * cast is what makes Java choose that overload at compile time. getConverter looks up the node's
 * exact runtime class in this table. If there is no entry, it returns a fallback that logs a
 * warning and yields null, so callers get back either a converted BaseNode or null.
 */
package com.sencha.tools.compiler.ast;

import com.google.javascript.jscomp.parsing.parser.trees.*;
import com.sencha.logging.SenchaLogManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Maps each concrete Closure parse tree class to a converter that calls the matching typed
 * overload of a ClosureASTConverter, the Closure counterpart of RhinoConverter.
 */
public class ClosureConverter {

    /**
     * Static, so all instances share it; the fallback converter is its only user in this class and
     * logs once for each node it receives.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();

    // keys are exact runtime classes; every tree class of the parser has an entry
    private static final Map<Class<? extends ParseTree>, ClosureNodeConverter> _converterMap =
        new HashMap<Class<? extends ParseTree>, ClosureNodeConverter>();

    static {
        // Each entry pairs a key class with a lambda whose cast names that same class. The cast
        // gives the argument that static type, so the typed convert overload is chosen rather than
        // one taking a plain ParseTree. Lookup is by exact class, so a subclass of a listed tree
        // class does not share its parent's entry and goes to the fallback.
        _converterMap.put(AmbientDeclarationTree.class, (tree, conv) -> conv.convert((AmbientDeclarationTree) tree));
        _converterMap.put(ArgumentListTree.class, (tree, conv) -> conv.convert((ArgumentListTree) tree));
        _converterMap.put(ArrayLiteralExpressionTree.class, (tree, conv) -> conv.convert((ArrayLiteralExpressionTree) tree));
        _converterMap.put(ArrayPatternTree.class, (tree, conv) -> conv.convert((ArrayPatternTree) tree));
        _converterMap.put(ArrayTypeTree.class, (tree, conv) -> conv.convert((ArrayTypeTree) tree));
        _converterMap.put(AssignmentRestElementTree.class, (tree, conv) -> conv.convert((AssignmentRestElementTree) tree));
        _converterMap.put(AwaitExpressionTree.class, (tree, conv) -> conv.convert((AwaitExpressionTree) tree));
        _converterMap.put(BinaryOperatorTree.class, (tree, conv) -> conv.convert((BinaryOperatorTree) tree));
        _converterMap.put(BlockTree.class, (tree, conv) -> conv.convert((BlockTree) tree));
        _converterMap.put(BreakStatementTree.class, (tree, conv) -> conv.convert((BreakStatementTree) tree));
        _converterMap.put(CallExpressionTree.class, (tree, conv) -> conv.convert((CallExpressionTree) tree));
        _converterMap.put(CallSignatureTree.class, (tree, conv) -> conv.convert((CallSignatureTree) tree));
        _converterMap.put(CaseClauseTree.class, (tree, conv) -> conv.convert((CaseClauseTree) tree));
        _converterMap.put(CatchTree.class, (tree, conv) -> conv.convert((CatchTree) tree));
        _converterMap.put(ClassDeclarationTree.class, (tree, conv) -> conv.convert((ClassDeclarationTree) tree));
        _converterMap.put(CommaExpressionTree.class, (tree, conv) -> conv.convert((CommaExpressionTree) tree));
        _converterMap.put(ComprehensionForTree.class, (tree, conv) -> conv.convert((ComprehensionForTree) tree));
        _converterMap.put(ComprehensionIfTree.class, (tree, conv) -> conv.convert((ComprehensionIfTree) tree));
        _converterMap.put(ComprehensionTree.class, (tree, conv) -> conv.convert((ComprehensionTree) tree));
        _converterMap.put(ComputedPropertyDefinitionTree.class, (tree, conv) -> conv.convert((ComputedPropertyDefinitionTree) tree));
        _converterMap.put(ComputedPropertyGetterTree.class, (tree, conv) -> conv.convert((ComputedPropertyGetterTree) tree));
        _converterMap.put(ComputedPropertyMemberVariableTree.class, (tree, conv) -> conv.convert((ComputedPropertyMemberVariableTree) tree));
        _converterMap.put(ComputedPropertyMethodTree.class, (tree, conv) -> conv.convert((ComputedPropertyMethodTree) tree));
        _converterMap.put(ComputedPropertySetterTree.class, (tree, conv) -> conv.convert((ComputedPropertySetterTree) tree));
        _converterMap.put(ConditionalExpressionTree.class, (tree, conv) -> conv.convert((ConditionalExpressionTree) tree));
        _converterMap.put(ContinueStatementTree.class, (tree, conv) -> conv.convert((ContinueStatementTree) tree));
        _converterMap.put(DebuggerStatementTree.class, (tree, conv) -> conv.convert((DebuggerStatementTree) tree));
        _converterMap.put(DefaultClauseTree.class, (tree, conv) -> conv.convert((DefaultClauseTree) tree));
        _converterMap.put(DefaultParameterTree.class, (tree, conv) -> conv.convert((DefaultParameterTree) tree));
        _converterMap.put(DoWhileStatementTree.class, (tree, conv) -> conv.convert((DoWhileStatementTree) tree));
        _converterMap.put(EmptyStatementTree.class, (tree, conv) -> conv.convert((EmptyStatementTree) tree));
        _converterMap.put(EnumDeclarationTree.class, (tree, conv) -> conv.convert((EnumDeclarationTree) tree));
        _converterMap.put(ExportDeclarationTree.class, (tree, conv) -> conv.convert((ExportDeclarationTree) tree));
        _converterMap.put(ExportSpecifierTree.class, (tree, conv) -> conv.convert((ExportSpecifierTree) tree));
        _converterMap.put(ExpressionStatementTree.class, (tree, conv) -> conv.convert((ExpressionStatementTree) tree));
        _converterMap.put(FinallyTree.class, (tree, conv) -> conv.convert((FinallyTree) tree));
        _converterMap.put(ForInStatementTree.class, (tree, conv) -> conv.convert((ForInStatementTree) tree));
        _converterMap.put(ForOfStatementTree.class, (tree, conv) -> conv.convert((ForOfStatementTree) tree));
        _converterMap.put(ForStatementTree.class, (tree, conv) -> conv.convert((ForStatementTree) tree));
        _converterMap.put(FormalParameterListTree.class, (tree, conv) -> conv.convert((FormalParameterListTree) tree));
        _converterMap.put(FunctionDeclarationTree.class, (tree, conv) -> conv.convert((FunctionDeclarationTree) tree));
        _converterMap.put(FunctionTypeTree.class, (tree, conv) -> conv.convert((FunctionTypeTree) tree));
        _converterMap.put(GenericTypeListTree.class, (tree, conv) -> conv.convert((GenericTypeListTree) tree));
        _converterMap.put(GetAccessorTree.class, (tree, conv) -> conv.convert((GetAccessorTree) tree));
        _converterMap.put(IdentifierExpressionTree.class, (tree, conv) -> conv.convert((IdentifierExpressionTree) tree));
        _converterMap.put(IfStatementTree.class, (tree, conv) -> conv.convert((IfStatementTree) tree));
        _converterMap.put(ImportDeclarationTree.class, (tree, conv) -> conv.convert((ImportDeclarationTree) tree));
        _converterMap.put(ImportSpecifierTree.class, (tree, conv) -> conv.convert((ImportSpecifierTree) tree));
        _converterMap.put(IndexSignatureTree.class, (tree, conv) -> conv.convert((IndexSignatureTree) tree));
        _converterMap.put(InterfaceDeclarationTree.class, (tree, conv) -> conv.convert((InterfaceDeclarationTree) tree));
        _converterMap.put(LabelledStatementTree.class, (tree, conv) -> conv.convert((LabelledStatementTree) tree));
        _converterMap.put(LiteralExpressionTree.class, (tree, conv) -> conv.convert((LiteralExpressionTree) tree));
        _converterMap.put(MemberExpressionTree.class, (tree, conv) -> conv.convert((MemberExpressionTree) tree));
        _converterMap.put(MemberLookupExpressionTree.class, (tree, conv) -> conv.convert((MemberLookupExpressionTree) tree));
        _converterMap.put(MemberVariableTree.class, (tree, conv) -> conv.convert((MemberVariableTree) tree));
        _converterMap.put(MissingPrimaryExpressionTree.class, (tree, conv) -> conv.convert((MissingPrimaryExpressionTree) tree));
        _converterMap.put(NamespaceDeclarationTree.class, (tree, conv) -> conv.convert((NamespaceDeclarationTree) tree));
        _converterMap.put(NamespaceNameTree.class, (tree, conv) -> conv.convert((NamespaceNameTree) tree));
        _converterMap.put(NewExpressionTree.class, (tree, conv) -> conv.convert((NewExpressionTree) tree));
        _converterMap.put(NewTargetExpressionTree.class, (tree, conv) -> conv.convert((NewTargetExpressionTree) tree));
        _converterMap.put(NullTree.class, (tree, conv) -> conv.convert((NullTree) tree));
        _converterMap.put(ObjectLiteralExpressionTree.class, (tree, conv) -> conv.convert((ObjectLiteralExpressionTree) tree));
        _converterMap.put(ObjectPatternTree.class, (tree, conv) -> conv.convert((ObjectPatternTree) tree));
        _converterMap.put(OptionalParameterTree.class, (tree, conv) -> conv.convert((OptionalParameterTree) tree));
        _converterMap.put(ParameterizedTypeTree.class, (tree, conv) -> conv.convert((ParameterizedTypeTree) tree));
        _converterMap.put(ParenExpressionTree.class, (tree, conv) -> conv.convert((ParenExpressionTree) tree));
        _converterMap.put(ProgramTree.class, (tree, conv) -> conv.convert((ProgramTree) tree));
        _converterMap.put(PropertyNameAssignmentTree.class, (tree, conv) -> conv.convert((PropertyNameAssignmentTree) tree));
        _converterMap.put(RecordTypeTree.class, (tree, conv) -> conv.convert((RecordTypeTree) tree));
        _converterMap.put(RestParameterTree.class, (tree, conv) -> conv.convert((RestParameterTree) tree));
        _converterMap.put(ReturnStatementTree.class, (tree, conv) -> conv.convert((ReturnStatementTree) tree));
        _converterMap.put(SetAccessorTree.class, (tree, conv) -> conv.convert((SetAccessorTree) tree));
        _converterMap.put(SpreadExpressionTree.class, (tree, conv) -> conv.convert((SpreadExpressionTree) tree));
        _converterMap.put(SuperExpressionTree.class, (tree, conv) -> conv.convert((SuperExpressionTree) tree));
        _converterMap.put(SwitchStatementTree.class, (tree, conv) -> conv.convert((SwitchStatementTree) tree));
        _converterMap.put(TemplateLiteralExpressionTree.class, (tree, conv) -> conv.convert((TemplateLiteralExpressionTree) tree));
        _converterMap.put(TemplateLiteralPortionTree.class, (tree, conv) -> conv.convert((TemplateLiteralPortionTree) tree));
        _converterMap.put(TemplateSubstitutionTree.class, (tree, conv) -> conv.convert((TemplateSubstitutionTree) tree));
        _converterMap.put(ThisExpressionTree.class, (tree, conv) -> conv.convert((ThisExpressionTree) tree));
        _converterMap.put(ThrowStatementTree.class, (tree, conv) -> conv.convert((ThrowStatementTree) tree));
        _converterMap.put(TryStatementTree.class, (tree, conv) -> conv.convert((TryStatementTree) tree));
        _converterMap.put(TypeAliasTree.class, (tree, conv) -> conv.convert((TypeAliasTree) tree));
        _converterMap.put(TypeNameTree.class, (tree, conv) -> conv.convert((TypeNameTree) tree));
        _converterMap.put(TypeQueryTree.class, (tree, conv) -> conv.convert((TypeQueryTree) tree));
        _converterMap.put(TypedParameterTree.class, (tree, conv) -> conv.convert((TypedParameterTree) tree));
        _converterMap.put(UnaryExpressionTree.class, (tree, conv) -> conv.convert((UnaryExpressionTree) tree));
        _converterMap.put(UnionTypeTree.class, (tree, conv) -> conv.convert((UnionTypeTree) tree));
        _converterMap.put(UpdateExpressionTree.class, (tree, conv) -> conv.convert((UpdateExpressionTree) tree));
        _converterMap.put(VariableDeclarationListTree.class, (tree, conv) -> conv.convert((VariableDeclarationListTree) tree));
        _converterMap.put(VariableDeclarationTree.class, (tree, conv) -> conv.convert((VariableDeclarationTree) tree));
        _converterMap.put(VariableStatementTree.class, (tree, conv) -> conv.convert((VariableStatementTree) tree));
        _converterMap.put(WhileStatementTree.class, (tree, conv) -> conv.convert((WhileStatementTree) tree));
        _converterMap.put(WithStatementTree.class, (tree, conv) -> conv.convert((WithStatementTree) tree));
        // Entries are only added in this static block, so after class initialization the table is
        // read and never changed. Adding a tree class means adding a put whose key and cast name
        // the same class. If they differ, the code still compiles, but the cast throws
        // ClassCastException the first time a node of the key class is converted.
        _converterMap.put(YieldExpressionTree.class, (tree, conv) -> conv.convert((YieldExpressionTree) tree));
    }

    /**
     * Fallback for tree classes without an entry: logs and converts to null.
     */
    private static final ClosureNodeConverter _noOp = new ClosureNodeConverter() {
        // Implements the single ClosureNodeConverter method; the ClosureASTConverter argument is
        // ignored and the node is reported instead of converted.
        public com.sencha.tools.compiler.ast.js.BaseNode convert(ParseTree tree, ClosureASTConverter converter) {
            // The short class name and the parse location together point to the unhandled
            // construct in the input.
            _logger.warn("No converter for {} at {}", tree.getClass().getSimpleName(), tree.location);
            // Because of this fallback, callers of getConverter must be ready for a converter
            // whose result is null.
            return null;
        }
    };

    /**
     * Looks up the converter for the runtime class of tree; never null.
     */
    public ClosureNodeConverter getConverter(ParseTree tree) {
        // Uses getClass rather than instanceof, so only an exact key match counts; a null tree
        // throws NullPointerException here.
        ClosureNodeConverter convert = _converterMap.get(tree.getClass());
        // Substitutes the shared fallback, so the returned converter is never null and callers
        // only need to check its result.
        if (convert == null) convert = _noOp;
        return convert;
    }
}
