package app.util;

/**
 * An integer expression over named variables, parsed once and evaluated many times. It is the
 * expression of SetVariableAction and each side of a VariableCondition, whose operator is kept
 * apart, so there are no comparison operators here.
 *
 * Syntax: decimal literals, variable names (a letter or '_', then letters, digits or '_'),
 * unary '-' and '+', the binary operators * / % (first) and + - (then), all left-associative,
 * and parentheses. Spaces are ignored. int arithmetic wraps on overflow, and / and % truncate
 * toward zero as in Java. For example "-(a + 2) * 3 % 4".
 *
 * Errors are RuntimeExceptions: parse throws IllegalArgumentException for a malformed
 * expression (null, empty, a bad token or a literal out of int range); evaluate throws
 * IllegalArgumentException for a variable the context does not know and ArithmeticException
 * for a division or remainder by zero.
 */
public abstract class Expression {

    /** The variables an expression reads; find returns null for an unknown name. */
    public interface VariableContext {
        ClipEntry find(String name);
    }

    /** Colours and fonts looked up by name. */
    public interface ResourceSource {
        int getColorOf(String name);

        ClipEntry getFontOf(String name);
    }

    public abstract int evaluate(VariableContext context);

    public static Expression parse(String expression) {
        Parser parser = new Parser(expression == null ? "" : expression);
        Expression result = parser.sum();
        parser.skipSpaces();
        if (parser.pos < parser.text.length()) {
            throw parser.error("unexpected '" + parser.text.charAt(parser.pos) + "'");
        }
        return result;
    }

    private static Expression literal(final int value) {
        return new Expression() {
            @Override
            public int evaluate(VariableContext context) {
                return value;
            }
        };
    }

    private static Expression variable(final String name) {
        return new Expression() {
            @Override
            public int evaluate(VariableContext context) {
                ClipEntry entry = context.find(name);
                if (entry == null) throw new IllegalArgumentException("Variable not exists: " + name);
                return entry.value;
            }
        };
    }

    private static Expression negate(final Expression operand) {
        return new Expression() {
            @Override
            public int evaluate(VariableContext context) {
                return -operand.evaluate(context);
            }
        };
    }

    private static Expression binary(final char op, final Expression left, final Expression right) {
        return new Expression() {
            @Override
            public int evaluate(VariableContext context) {
                int a = left.evaluate(context);
                int b = right.evaluate(context);
                switch (op) {
                    case '+': return a + b;
                    case '-': return a - b;
                    case '*': return a * b;
                    case '/': return a / b;
                    default: return a % b;
                }
            }
        };
    }

    /** Recursive descent over text: sum, product, unary, primary. */
    private static class Parser {
        final String text;
        int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        Expression sum() {
            Expression left = product();
            for (char op = peek(); op == '+' || op == '-'; op = peek()) {
                pos++;
                left = binary(op, left, product());
            }
            return left;
        }

        Expression product() {
            Expression left = unary();
            for (char op = peek(); op == '*' || op == '/' || op == '%'; op = peek()) {
                pos++;
                left = binary(op, left, unary());
            }
            return left;
        }

        Expression unary() {
            char c = peek();
            if (c == '-') {
                pos++;
                return negate(unary());
            }
            if (c == '+') {
                pos++;
                return unary();
            }
            return primary();
        }

        Expression primary() {
            char c = peek();
            int start = pos;
            if (c == '(') {
                pos++;
                Expression inner = sum();
                if (peek() != ')') throw error("missing ')'");
                pos++;
                return inner;
            }
            if (c >= '0' && c <= '9') {
                while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
                try {
                    return literal(Integer.parseInt(text.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw error("number out of range");
                }
            }
            if (Character.isLetter(c) || c == '_') {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
                return variable(text.substring(start, pos));
            }
            throw error(c == 0 ? "unexpected end" : "unexpected '" + c + "'");
        }

        /** The next character after spaces, or 0 at the end; pos is left on it. */
        char peek() {
            skipSpaces();
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Invalid expression \"" + text + "\": " + what + " at " + pos);
        }
    }
}
