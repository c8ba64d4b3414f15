/*
 * Stand-in for the platform's data set engine (kd.bos.algo): reads the platform's expression
 * language. Field names may contain dots (entries.account.id); literals are 'text' ('' for a
 * quote), 12 (Integer, or Long when too large), 12L (Long), 1.5 and 0E-10 (BigDecimal), true, false, null.
 * Precedence from low to high: or, and, not, comparisons (also is [not] null, [not] in (...),
 * [not] like), + -, * / %, unary minus. A select item may end with "as alias" or just "alias".
 */
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.AlgoException;

final class ExprParser {

    private enum Kind { NUM, STR, ID, OP, END }

    private static final class Tok {
        final Kind kind;
        final String text;
        final Object value;

        Tok(Kind kind, String text, Object value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }
    }

    /** A parsed select item: the expression and the alias written after it, if any. */
    static final class Item {
        final Expr expr;
        final String alias;

        Item(Expr expr, String alias) {
            this.expr = expr;
            this.alias = alias;
        }
    }

    private final String source;
    private final List<Tok> tokens = new ArrayList<>();
    private int pos;

    ExprParser(String source) {
        this.source = source;
        lex();
    }

    /** Splits a select list at the commas outside quotes and parentheses. */
    static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        List<String> items = new ArrayList<>();
        for (String part : parts) {
            if (!part.trim().isEmpty()) {
                items.add(part.trim());
            }
        }
        return items;
    }

    Expr parseWhole() {
        Expr e = parseOr();
        expectEnd();
        return e;
    }

    Item parseItem() {
        Expr e = parseOr();
        String alias = null;
        if (peek().kind == Kind.ID) {
            if (isWord("as")) {
                pos++;
            }
            Tok t = next();
            if (t.kind != Kind.ID) {
                throw error("alias expected");
            }
            alias = t.text;
        }
        expectEnd();
        return new Item(e, alias);
    }

    private void lex() {
        String s = source;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= s.length()) {
                        throw new AlgoException("Unclosed quote in expression: " + source);
                    }
                    char d = s.charAt(j);
                    if (d == '\'') {
                        if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                tokens.add(new Tok(Kind.STR, s.substring(i, j + 1), sb.toString()));
                i = j + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                // an exponent, as BigDecimal writes small numbers: 0E-10, 1.5E+3
                if (j + 1 < s.length() && (s.charAt(j) == 'E' || s.charAt(j) == 'e')
                        && (Character.isDigit(s.charAt(j + 1)) || "+-".indexOf(s.charAt(j + 1)) >= 0)) {
                    j += 2;
                    while (j < s.length() && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                }
                String digits = s.substring(i, j);
                Object value;
                if (j < s.length() && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    value = Long.parseLong(digits);
                    j++;
                } else if (digits.contains(".") || digits.contains("E") || digits.contains("e")) {
                    value = new BigDecimal(digits);
                } else {
                    long l = Long.parseLong(digits);
                    value = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                }
                tokens.add(new Tok(Kind.NUM, s.substring(i, j), value));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i + 1;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                tokens.add(new Tok(Kind.ID, s.substring(i, j), null));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                    tokens.add(new Tok(Kind.OP, two, null));
                    i += 2;
                } else if ("+-*/%=<>(),".indexOf(c) >= 0) {
                    tokens.add(new Tok(Kind.OP, String.valueOf(c), null));
                    i++;
                } else {
                    throw new AlgoException("Unexpected character '" + c + "' in expression: " + source);
                }
            }
        }
        tokens.add(new Tok(Kind.END, "", null));
    }

    private Tok peek() {
        return tokens.get(pos);
    }

    private Tok peekAt(int offset) {
        return tokens.get(Math.min(pos + offset, tokens.size() - 1));
    }

    private Tok next() {
        Tok t = tokens.get(pos);
        if (t.kind != Kind.END) {
            pos++;
        }
        return t;
    }

    private boolean isWord(String word) {
        return isWord(peek(), word);
    }

    private static boolean isWord(Tok t, String word) {
        return t.kind == Kind.ID && t.text.equalsIgnoreCase(word);
    }

    private boolean isOp(String op) {
        return peek().kind == Kind.OP && peek().text.equals(op);
    }

    private void expectWord(String word) {
        if (!isWord(word)) {
            throw error("'" + word + "' expected");
        }
        pos++;
    }

    private void expectOp(String op) {
        if (!isOp(op)) {
            throw error("'" + op + "' expected");
        }
        pos++;
    }

    private void expectEnd() {
        if (peek().kind != Kind.END) {
            throw error("unexpected '" + peek().text + "'");
        }
    }

    private AlgoException error(String message) {
        return new AlgoException("Cannot parse expression \"" + source + "\": " + message + " at token " + (pos + 1));
    }

    private Expr parseOr() {
        Expr e = parseAnd();
        while (isWord("or")) {
            pos++;
            e = new Expr.Logic("or", e, parseAnd());
        }
        return e;
    }

    private Expr parseAnd() {
        Expr e = parseNot();
        while (isWord("and")) {
            pos++;
            e = new Expr.Logic("and", e, parseNot());
        }
        return e;
    }

    private Expr parseNot() {
        if (isWord("not")) {
            pos++;
            return new Expr.Logic("not", parseNot(), null);
        }
        return parseComparison();
    }

    private Expr parseComparison() {
        Expr left = parseAdditive();
        Tok t = peek();
        if (t.kind == Kind.OP && ("=".equals(t.text) || "==".equals(t.text) || "!=".equals(t.text) || "<>".equals(t.text)
                || "<".equals(t.text) || "<=".equals(t.text) || ">".equals(t.text) || ">=".equals(t.text))) {
            pos++;
            Expr right = parseAdditive();
            boolean eq = "=".equals(t.text) || "==".equals(t.text);
            boolean ne = "!=".equals(t.text) || "<>".equals(t.text);
            // "x = null" and "x != null" are written for null tests.
            if ((eq || ne) && isNullLiteral(right)) {
                return new Expr.IsNull(left, ne);
            }
            if ((eq || ne) && isNullLiteral(left)) {
                return new Expr.IsNull(right, ne);
            }
            return new Expr.Cmp(t.text, left, right);
        }
        if (isWord("is")) {
            pos++;
            boolean not = false;
            if (isWord("not")) {
                pos++;
                not = true;
            }
            expectWord("null");
            return new Expr.IsNull(left, not);
        }
        boolean not = false;
        if (isWord("not") && (isWord(peekAt(1), "in") || isWord(peekAt(1), "like"))) {
            pos++;
            not = true;
        }
        if (isWord("in")) {
            pos++;
            expectOp("(");
            List<Expr> items = new ArrayList<>();
            if (!isOp(")")) {
                items.add(parseOr());
                while (isOp(",")) {
                    pos++;
                    items.add(parseOr());
                }
            }
            expectOp(")");
            return new Expr.In(left, items, not);
        }
        if (isWord("like")) {
            pos++;
            return new Expr.Like(left, parseAdditive(), not);
        }
        return left;
    }

    private static boolean isNullLiteral(Expr e) {
        return e instanceof Expr.Lit && ((Expr.Lit) e).value == null;
    }

    private Expr parseAdditive() {
        Expr e = parseMultiplicative();
        while (isOp("+") || isOp("-")) {
            char op = next().text.charAt(0);
            e = new Expr.Arith(op, e, parseMultiplicative());
        }
        return e;
    }

    private Expr parseMultiplicative() {
        Expr e = parseUnary();
        while (isOp("*") || isOp("/") || isOp("%")) {
            char op = next().text.charAt(0);
            e = new Expr.Arith(op, e, parseUnary());
        }
        return e;
    }

    private Expr parseUnary() {
        if (isOp("-")) {
            pos++;
            Expr operand = parseUnary();
            if (operand instanceof Expr.Lit && ((Expr.Lit) operand).value instanceof Number) {
                return new Expr.Lit(Values.negate(((Expr.Lit) operand).value));
            }
            return new Expr.Neg(operand);
        }
        if (isOp("+")) {
            pos++;
            return parseUnary();
        }
        return parsePrimary();
    }

    private Expr parsePrimary() {
        Tok t = next();
        switch (t.kind) {
            case NUM:
            case STR:
                return new Expr.Lit(t.value);
            case OP:
                if ("(".equals(t.text)) {
                    Expr e = parseOr();
                    expectOp(")");
                    return e;
                }
                throw error("unexpected '" + t.text + "'");
            case ID:
                break;
            default:
                throw error("unexpected end");
        }
        String word = t.text.toLowerCase(Locale.ROOT);
        switch (word) {
            case "null": return new Expr.Lit(null);
            case "true": return new Expr.Lit(Boolean.TRUE);
            case "false": return new Expr.Lit(Boolean.FALSE);
            case "case": return parseCase();
            default:
                break;
        }
        if (!isOp("(")) {
            return new Expr.Ref(t.text);
        }
        pos++;
        if ("cast".equals(word)) {
            Expr operand = parseOr();
            expectWord("as");
            Tok type = next();
            if (type.kind != Kind.ID) {
                throw error("type name expected");
            }
            expectOp(")");
            return new Expr.Cast(operand, type.text);
        }
        if ("prerowvalue".equals(word)) {
            String name = null;
            if (peek().kind == Kind.ID) {
                name = next().text;
            }
            expectOp(")");
            return new Expr.PreRow(name);
        }
        List<Expr> args = new ArrayList<>();
        if (!isOp(")")) {
            args.add(parseOr());
            while (isOp(",")) {
                pos++;
                args.add(parseOr());
            }
        }
        expectOp(")");
        return new Expr.Func(t.text, args);
    }

    private Expr parseCase() {
        List<Expr> whens = new ArrayList<>();
        List<Expr> thens = new ArrayList<>();
        Expr otherwise = null;
        // "case x when v then ...": each value is compared with x, null matching null
        Expr operand = isWord("when") ? null : parseAdditive();
        while (isWord("when")) {
            pos++;
            whens.add(operand == null ? parseOr() : parseAdditive());
            expectWord("then");
            thens.add(parseOr());
        }
        if (whens.isEmpty()) {
            throw error("'when' expected");
        }
        if (isWord("else")) {
            pos++;
            otherwise = parseOr();
        }
        expectWord("end");
        return new Expr.Case(operand, whens, thens, otherwise);
    }
}
