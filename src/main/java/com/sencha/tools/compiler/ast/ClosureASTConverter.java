/*
 * Declares one conversion method per Closure parser tree class, each turning that tree into a
 * BaseNode of this compiler's own AST. The overloads cover statements, expressions, declarations,
 * destructuring patterns, import and export trees, and type trees such as union, array and
 * function types. Java picks an overload from the argument's static type. A caller holding a tree
 * only as a ParseTree therefore cannot reach these overloads without casting to the concrete
 * class, or it can use doConvert, the only member typed on ParseTree.
 */
package com.sencha.tools.compiler.ast;

import com.google.javascript.jscomp.parsing.parser.trees.AmbientDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.ArgumentListTree;
import com.google.javascript.jscomp.parsing.parser.trees.ArrayLiteralExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.ArrayPatternTree;
import com.google.javascript.jscomp.parsing.parser.trees.ArrayTypeTree;
import com.google.javascript.jscomp.parsing.parser.trees.AssignmentRestElementTree;
import com.google.javascript.jscomp.parsing.parser.trees.AwaitExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.BinaryOperatorTree;
import com.google.javascript.jscomp.parsing.parser.trees.BlockTree;
import com.google.javascript.jscomp.parsing.parser.trees.BreakStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.CallExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.CallSignatureTree;
import com.google.javascript.jscomp.parsing.parser.trees.CaseClauseTree;
import com.google.javascript.jscomp.parsing.parser.trees.CatchTree;
import com.google.javascript.jscomp.parsing.parser.trees.ClassDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.CommaExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.Comment;
import com.google.javascript.jscomp.parsing.parser.trees.ComprehensionForTree;
import com.google.javascript.jscomp.parsing.parser.trees.ComprehensionIfTree;
import com.google.javascript.jscomp.parsing.parser.trees.ComprehensionTree;
import com.google.javascript.jscomp.parsing.parser.trees.ComputedPropertyDefinitionTree;
import com.google.javascript.jscomp.parsing.parser.trees.ComputedPropertyGetterTree;
import com.google.javascript.jscomp.parsing.parser.trees.ComputedPropertyMemberVariableTree;
import com.google.javascript.jscomp.parsing.parser.trees.ComputedPropertyMethodTree;
import com.google.javascript.jscomp.parsing.parser.trees.ComputedPropertySetterTree;
import com.google.javascript.jscomp.parsing.parser.trees.ConditionalExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.ContinueStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.DebuggerStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.DefaultClauseTree;
import com.google.javascript.jscomp.parsing.parser.trees.DefaultParameterTree;
import com.google.javascript.jscomp.parsing.parser.trees.DoWhileStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.EmptyStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.EnumDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.ExportDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.ExportSpecifierTree;
import com.google.javascript.jscomp.parsing.parser.trees.ExpressionStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.FinallyTree;
import com.google.javascript.jscomp.parsing.parser.trees.ForInStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.ForOfStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.ForStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.FormalParameterListTree;
import com.google.javascript.jscomp.parsing.parser.trees.FunctionDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.FunctionTypeTree;
import com.google.javascript.jscomp.parsing.parser.trees.GenericTypeListTree;
import com.google.javascript.jscomp.parsing.parser.trees.GetAccessorTree;
import com.google.javascript.jscomp.parsing.parser.trees.IdentifierExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.IfStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.ImportDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.ImportSpecifierTree;
import com.google.javascript.jscomp.parsing.parser.trees.IndexSignatureTree;
import com.google.javascript.jscomp.parsing.parser.trees.InterfaceDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.LabelledStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.LiteralExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.MemberExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.MemberLookupExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.MemberVariableTree;
import com.google.javascript.jscomp.parsing.parser.trees.MissingPrimaryExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.NamespaceDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.NamespaceNameTree;
import com.google.javascript.jscomp.parsing.parser.trees.NewExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.NewTargetExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.NullTree;
import com.google.javascript.jscomp.parsing.parser.trees.ObjectLiteralExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.ObjectPatternTree;
import com.google.javascript.jscomp.parsing.parser.trees.OptionalParameterTree;
import com.google.javascript.jscomp.parsing.parser.trees.ParameterizedTypeTree;
import com.google.javascript.jscomp.parsing.parser.trees.ParenExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.ParseTree;
import com.google.javascript.jscomp.parsing.parser.trees.ProgramTree;
import com.google.javascript.jscomp.parsing.parser.trees.PropertyNameAssignmentTree;
import com.google.javascript.jscomp.parsing.parser.trees.RecordTypeTree;
import com.google.javascript.jscomp.parsing.parser.trees.RestParameterTree;
import com.google.javascript.jscomp.parsing.parser.trees.ReturnStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.SetAccessorTree;
import com.google.javascript.jscomp.parsing.parser.trees.SpreadExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.SuperExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.SwitchStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.TemplateLiteralExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.TemplateLiteralPortionTree;
import com.google.javascript.jscomp.parsing.parser.trees.TemplateSubstitutionTree;
import com.google.javascript.jscomp.parsing.parser.trees.ThisExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.ThrowStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.TryStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.TypeAliasTree;
import com.google.javascript.jscomp.parsing.parser.trees.TypeNameTree;
import com.google.javascript.jscomp.parsing.parser.trees.TypeQueryTree;
import com.google.javascript.jscomp.parsing.parser.trees.TypedParameterTree;
import com.google.javascript.jscomp.parsing.parser.trees.UnaryExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.UnionTypeTree;
import com.google.javascript.jscomp.parsing.parser.trees.UpdateExpressionTree;
import com.google.javascript.jscomp.parsing.parser.trees.VariableDeclarationListTree;
import com.google.javascript.jscomp.parsing.parser.trees.VariableDeclarationTree;
import com.google.javascript.jscomp.parsing.parser.trees.VariableStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.WhileStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.WithStatementTree;
import com.google.javascript.jscomp.parsing.parser.trees.YieldExpressionTree;
import com.sencha.tools.compiler.ast.js.BaseNode;

public interface ClosureASTConverter {

    /**
     * Ambient declarations come from type-annotated syntax rather than plain JavaScript, as do the
     * interface, namespace, type alias and index signature trees below, yet each of these
     * overloads must still return a BaseNode.
     */
    BaseNode convert(AmbientDeclarationTree tree);

    BaseNode convert(ArgumentListTree tree);

    BaseNode convert(ArrayLiteralExpressionTree tree);

    BaseNode convert(ArrayPatternTree tree);

    BaseNode convert(ArrayTypeTree tree);

    BaseNode convert(AssignmentRestElementTree tree);

    BaseNode convert(AwaitExpressionTree tree);

    BaseNode convert(BinaryOperatorTree tree);

    BaseNode convert(BlockTree tree);

    BaseNode convert(BreakStatementTree tree);

    BaseNode convert(CallExpressionTree tree);

    BaseNode convert(CallSignatureTree tree);

    BaseNode convert(CaseClauseTree tree);

    BaseNode convert(CatchTree tree);

    BaseNode convert(ClassDeclarationTree tree);

    BaseNode convert(CommaExpressionTree tree);

    BaseNode convert(Comment tree);

    BaseNode convert(ComprehensionForTree tree);

    BaseNode convert(ComprehensionIfTree tree);

    BaseNode convert(ComprehensionTree tree);

    BaseNode convert(ComputedPropertyDefinitionTree tree);

    BaseNode convert(ComputedPropertyGetterTree tree);

    BaseNode convert(ComputedPropertyMemberVariableTree tree);

    BaseNode convert(ComputedPropertyMethodTree tree);

    BaseNode convert(ComputedPropertySetterTree tree);

    BaseNode convert(ConditionalExpressionTree tree);

    BaseNode convert(ContinueStatementTree tree);

    BaseNode convert(DebuggerStatementTree tree);

    BaseNode convert(DefaultClauseTree tree);

    BaseNode convert(DefaultParameterTree tree);

    BaseNode convert(DoWhileStatementTree tree);

    BaseNode convert(EmptyStatementTree tree);

    BaseNode convert(EnumDeclarationTree tree);

    BaseNode convert(ExportDeclarationTree tree);

    BaseNode convert(ExportSpecifierTree tree);

    BaseNode convert(ExpressionStatementTree tree);

    BaseNode convert(FinallyTree tree);

    BaseNode convert(ForInStatementTree tree);

    BaseNode convert(ForOfStatementTree tree);

    BaseNode convert(ForStatementTree tree);

    BaseNode convert(FormalParameterListTree tree);

    BaseNode convert(FunctionDeclarationTree tree);

    BaseNode convert(FunctionTypeTree tree);

    BaseNode convert(GenericTypeListTree tree);

    BaseNode convert(GetAccessorTree tree);

    BaseNode convert(IdentifierExpressionTree tree);

    BaseNode convert(IfStatementTree tree);

    BaseNode convert(ImportDeclarationTree tree);

    BaseNode convert(ImportSpecifierTree tree);

    BaseNode convert(IndexSignatureTree tree);

    BaseNode convert(InterfaceDeclarationTree tree);

    BaseNode convert(LabelledStatementTree tree);

    BaseNode convert(LiteralExpressionTree tree);

    BaseNode convert(MemberExpressionTree tree);

    BaseNode convert(MemberLookupExpressionTree tree);

    BaseNode convert(MemberVariableTree tree);

    BaseNode convert(MissingPrimaryExpressionTree tree);

    BaseNode convert(NamespaceDeclarationTree tree);

    BaseNode convert(NamespaceNameTree tree);

    BaseNode convert(NewExpressionTree tree);

    BaseNode convert(NewTargetExpressionTree tree);

    BaseNode convert(NullTree tree);

    BaseNode convert(ObjectLiteralExpressionTree tree);

    BaseNode convert(ObjectPatternTree tree);

    BaseNode convert(OptionalParameterTree tree);

    BaseNode convert(ParameterizedTypeTree tree);

    BaseNode convert(ParenExpressionTree tree);

    /**
     * ProgramTree is the root tree the Closure parser yields for a whole parsed script, so its
     * children reach the other overloads listed here.
     */
    BaseNode convert(ProgramTree tree);

    BaseNode convert(PropertyNameAssignmentTree tree);

    BaseNode convert(RecordTypeTree tree);

    BaseNode convert(RestParameterTree tree);

    BaseNode convert(ReturnStatementTree tree);

    BaseNode convert(SetAccessorTree tree);

    BaseNode convert(SpreadExpressionTree tree);

    BaseNode convert(SuperExpressionTree tree);

    BaseNode convert(SwitchStatementTree tree);

    BaseNode convert(TemplateLiteralExpressionTree tree);

    BaseNode convert(TemplateLiteralPortionTree tree);

    BaseNode convert(TemplateSubstitutionTree tree);

    BaseNode convert(ThisExpressionTree tree);

    BaseNode convert(ThrowStatementTree tree);

    BaseNode convert(TryStatementTree tree);

    BaseNode convert(TypeAliasTree tree);

    BaseNode convert(TypeNameTree tree);

    BaseNode convert(TypeQueryTree tree);

    BaseNode convert(TypedParameterTree tree);

    BaseNode convert(UnaryExpressionTree tree);

    BaseNode convert(UnionTypeTree tree);

    BaseNode convert(UpdateExpressionTree tree);

    BaseNode convert(VariableDeclarationListTree tree);

    BaseNode convert(VariableDeclarationTree tree);

    BaseNode convert(VariableStatementTree tree);

    BaseNode convert(WhileStatementTree tree);

    BaseNode convert(WithStatementTree tree);

    BaseNode convert(YieldExpressionTree tree);

    /**
     * The only member that accepts the general ParseTree; it takes that tree together with a
     * BaseNode named result and returns a BaseNode, and the interface leaves to each
     * implementation how the two are combined.
     */
    BaseNode doConvert(ParseTree tree, BaseNode result);

}
