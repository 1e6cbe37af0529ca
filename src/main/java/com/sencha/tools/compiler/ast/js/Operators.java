package com.sencha.tools.compiler.ast.js;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Token;

/**
 * The operators of infix, unary and property nodes, each with its Rhino token code and its
 * source text. Where a text has two meanings ("+", "-"), getByValue gives the binary one.
 */
public enum Operators {
    BITOR(Token.BITOR, "|"),
    BITXOR(Token.BITXOR, "^"),
    BITAND(Token.BITAND, "&"),
    EQ(Token.EQ, "=="),
    NE(Token.NE, "!="),
    LT(Token.LT, "<"),
    LE(Token.LE, "<="),
    GT(Token.GT, ">"),
    GE(Token.GE, ">="),
    LSH(Token.LSH, "<<"),
    RSH(Token.RSH, ">>"),
    URSH(Token.URSH, ">>>"),
    /**
     * Declared before POS, so getByValue("+") gives ADD; keep binary operators ahead of their
     * unary twins.
     */
    ADD(Token.ADD, "+"),
    /**
     * Declared before NEG, so getByValue("-") gives SUB rather than NEG.
     */
    SUB(Token.SUB, "-"),
    MUL(Token.MUL, "*"),
    DIV(Token.DIV, "/"),
    MOD(Token.MOD, "%"),
    /** Exponent operator of ES2016; Rhino has no token for it. */
    EXP(Operators.NO_CODE, "**"),
    NOT(Token.NOT, "!"),
    BITNOT(Token.BITNOT, "~"),
    POS(Token.POS, "+"),
    NEG(Token.NEG, "-"),
    DELPROP(Token.DELPROP, "delete"),
    TYPEOF(Token.TYPEOF, "typeof"),
    GETPROP(Token.GETPROP, "."),
    SHEQ(Token.SHEQ, "==="),
    SHNE(Token.SHNE, "!=="),
    IN(Token.IN, "in"),
    INSTANCEOF(Token.INSTANCEOF, "instanceof"),
    COMMA(Token.COMMA, ","),
    ASSIGN(Token.ASSIGN, "="),
    ASSIGN_BITOR(Token.ASSIGN_BITOR, "|="),
    ASSIGN_BITXOR(Token.ASSIGN_BITXOR, "^="),
    ASSIGN_BITAND(Token.ASSIGN_BITAND, "&="),
    ASSIGN_LSH(Token.ASSIGN_LSH, "<<="),
    ASSIGN_RSH(Token.ASSIGN_RSH, ">>="),
    ASSIGN_URSH(Token.ASSIGN_URSH, ">>>="),
    ASSIGN_ADD(Token.ASSIGN_ADD, "+="),
    ASSIGN_SUB(Token.ASSIGN_SUB, "-="),
    ASSIGN_MUL(Token.ASSIGN_MUL, "*="),
    ASSIGN_DIV(Token.ASSIGN_DIV, "/="),
    ASSIGN_MOD(Token.ASSIGN_MOD, "%="),
    /** Exponent assignment of ES2016; Rhino has no token for it. */
    ASSIGN_EXP(Operators.NO_CODE, "**="),
    COLON(Token.COLON, ":"),
    OR(Token.OR, "||"),
    AND(Token.AND, "&&"),
    INC(Token.INC, "++"),
    DEC(Token.DEC, "--"),
    VOID(Token.VOID, "void"),
    /** Getter property of an object literal. */
    GET(Token.GET, "get"),
    /** Setter property of an object literal. */
    SET(Token.SET, "set"),
    /** Method shorthand property of an object literal; it prints no operator text. */
    METHOD(Token.METHOD, "");

    /** Code of the operators Rhino has no token for. */
    private static final int NO_CODE = Integer.MIN_VALUE;

    /**
     * Both maps are filled once by the static block below and only read afterwards.
     */
    private static final Map<Integer,Operators> _byCode = new HashMap<Integer,Operators>();
    private static final Map<String,Operators> _byValue = new HashMap<String,Operators>();

    static {
        for (Operators op : values()) {
            // Operators without a Rhino token are left out, so getByCode never returns EXP or
            // ASSIGN_EXP.
            if (op._code != NO_CODE) {
                _byCode.put(op._code, op);
            }
            // the first operator declared with a text wins, so "+" is ADD
            if (!_byValue.containsKey(op._value)) {
                _byValue.put(op._value, op);
            }
        }
    }

    private final int _code;
    private final String _value;

    /**
     * Token codes must differ between constants, or a later constant would replace an earlier one
     * in the code map.
     */
    Operators(int code, String value) {
        _code = code;
        _value = value;
    }

    /**
     * The operator as written in source.
     */
    public String getValue() {
        return _value;
    }

    /**
     * The operator for a Rhino token code, or null when there is none.
     */
    public static Operators getByCode(int code) {
        // A Rhino token with no constant here, such as one for a statement, gives null.
        return _byCode.get(code);
    }

    /**
     * The operator for a source text, the binary one where the text is ambiguous; null when
     * unknown.
     */
    public static Operators getByValue(String value) {
        return _byValue.get(value);
    }
}
