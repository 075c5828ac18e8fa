/*
 * Part of the Google Drive v3 replacement (see DriveServer): the search language of files.list, in the
 * forms the app uses: and, or, not, parentheses; mimeType and name with contains, = and !=;
 * '<id>' in parents; trashed = true|false; appProperties has { key='k' and value='v' }.
 */
package replacements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DriveQuery {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|\\{|\\}|!=|=|'(?:[^'\\\\]|\\\\.)*'|[A-Za-z_][A-Za-z0-9_]*)");

    private final List<String> tokens = new ArrayList<>();
    private int at;

    private DriveQuery(String q) {
        Matcher m = TOKEN.matcher(q);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, q.length());
        }
        if (!q.substring(end).trim().isEmpty()) throw new IllegalArgumentException("Invalid Value: " + q);
    }

    static Predicate<DriveServer.DriveFile> parse(String q) {
        if (q == null || q.trim().isEmpty()) return f -> true;
        DriveQuery parser = new DriveQuery(q);
        Predicate<DriveServer.DriveFile> result = parser.or();
        if (parser.at != parser.tokens.size()) throw new IllegalArgumentException("Invalid Value: " + q);
        return result;
    }

    private String next() {
        if (at >= tokens.size()) throw new IllegalArgumentException("Invalid Value: query ends too soon");
        return tokens.get(at++);
    }

    private boolean accept(String word) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(word)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) throw new IllegalArgumentException("Invalid Value: expected " + word);
    }

    private static String literal(String token) {
        if (!token.startsWith("'")) throw new IllegalArgumentException("Invalid Value: expected a string, got " + token);
        return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    private Predicate<DriveServer.DriveFile> or() {
        Predicate<DriveServer.DriveFile> p = and();
        while (accept("or")) p = p.or(and());
        return p;
    }

    private Predicate<DriveServer.DriveFile> and() {
        Predicate<DriveServer.DriveFile> p = unary();
        while (accept("and")) p = p.and(unary());
        return p;
    }

    private Predicate<DriveServer.DriveFile> unary() {
        if (accept("not")) return unary().negate();
        if (accept("(")) {
            Predicate<DriveServer.DriveFile> p = or();
            expect(")");
            return p;
        }
        String first = next();
        if (first.startsWith("'")) {
            final String id = literal(first);
            expect("in");
            expect("parents");
            return f -> f.parents.contains(id);
        }
        // Field names must match case exactly, and only these four are known, while Drive's
        // language has more, such as modifiedTime and fullText, which give an error here.
        switch (first) {
            case "mimeType":
            case "name": {
                final boolean mime = first.equals("mimeType");
                String op = next();
                final String value = literal(next());
                if (op.equalsIgnoreCase("contains"))
                    return f -> (mime ? f.mimeType : f.name).contains(value);
                if (op.equals("=")) return f -> (mime ? f.mimeType : f.name).equals(value);
                if (op.equals("!=")) return f -> !(mime ? f.mimeType : f.name).equals(value);
                throw new IllegalArgumentException("Invalid Value: operator " + op);
            }
            case "trashed": {
                String op = next();
                final boolean value = Boolean.parseBoolean(next());
                final boolean equal = op.equals("=");
                if (!equal && !op.equals("!=")) throw new IllegalArgumentException("Invalid Value: operator " + op);
                return f -> (f.trashed == value) == equal;
            }
            case "appProperties": {
                expect("has");
                expect("{");
                expect("key");
                expect("=");
                final String key = literal(next());
                expect("and");
                expect("value");
                expect("=");
                final String value = literal(next());
                expect("}");
                return f -> value.equals(f.appProperties.get(key));
            }
            default:
                throw new IllegalArgumentException("Invalid Value: unknown term " + first);
        }
    }
}
